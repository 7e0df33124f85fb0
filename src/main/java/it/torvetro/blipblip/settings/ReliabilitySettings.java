/*
 * Reliability screen: on open it builds the preferences from XML, sets which toggles are enabled
 * and shows a red warning snackbar that stays until dismissed. While resumed it listens to every
 * shared preference change and routes each known key to rescheduling the next alarm, reloading log
 * settings, telling BlipController, or adjusting linked flags. Turning the foreground service on
 * forces keep_service on and notifications visible; turning it off clears keep_service and shows a
 * warning dialog whose completion rebuilds the screen. updateEnabledStates keeps alarm mode and
 * allow-while-idle from being switchable together.
 */
package it.torvetro.blipblip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.DialogManager;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.scheduling.AlarmScheduler;

// Settings for reliability / service.
public final class ReliabilitySettings extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    @SuppressWarnings({"deprecation", "all"})
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs first so the stored language is set before the preference XML is loaded below.
        super.onPostCreate(savedInstanceState);

        setupPreferences();
        updateEnabledStates();
        showReliabilityWarning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so preference changes are handled only while
        // the page is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        Context context = this;

        AppLogger.debug("RS", "shared preference change " + key);
        // Each of these two switches can disable the other, so their enabled states are recomputed
        // after the alarm is rescheduled.
        if (getString(R.string.key_notif_as_alarm).equals(key) ||
                getString(R.string.key_allow_while_idle).equals(key)) {
            BlipController.scheduleNextAlarm();
            updateEnabledStates();
        }
        else if (getString(R.string.key_debug_logs).equals(key)) {
            AppLogger.reloadSettings();
        }
        else if (ConfigStore.getPrefKeyName(this, "keep_service").equals(key) ||
                ConfigStore.getPrefKeyName(this, "dismiss_notif").equals(key) ||
                ConfigStore.getPrefKeyName(this, "notif_display").equals(key)) {
            BlipController.onPreferenceChanged(getApplicationContext(), key);
        }
        else if (ConfigStore.getPrefKeyName(this, "foreground_service").equals(key)) {
            // The new value is read back from ConfigStore, not from sharedPreferences, so the on
            // and off branches follow the stored flag.
            boolean enable = ConfigStore.getBoolean(context, "foreground_service");
            if (enable) {
                ConfigStore.setBoolean(context,  "keep_service", true);

                // If notifications were not being displayed before, tell the user that the
                // notification settings changed.
                if ((ConfigStore.getBoolean(context, "dismiss_notif") ||
                        !ConfigStore.getBoolean(context, "notif_display")) &&
                        ConfigStore.getBoolean(context, "show_toasts")) {
                    Toast.makeText(getApplicationContext(),
                            R.string.notification_settings_updated, Toast.LENGTH_SHORT).show();
                }
                ConfigStore.setBoolean(context, "dismiss_notif", false);
                ConfigStore.setBoolean(context, "notif_display", true);
            }
            else {
                ConfigStore.setBoolean(context, "keep_service", false);

                // The callback reloads the whole screen so the switches show whatever values the
                // dialog left stored.
                DialogManager.showServiceDisabledWarning(this, new DialogManager.ServiceEnableCallback() {
                    @Override
                    public void onComplete() {
                        setupPreferences();
                    }
                });
            }
        }
        else if (ConfigStore.getPrefKeyName(this, "prevent_delay").equals(key)) {
            BlipController.scheduleNextAlarm();
        }
        else if (ConfigStore.getPrefKeyName(this, "aggr_delay").equals(key)) {
            // The maximum delay is recomputed for the current alarm mode before rescheduling, so
            // the next alarm uses the new limit.
            AlarmScheduler.updateMaxDelay(this,
                    ConfigStore.getBoolean(this, "alarm_mode"));
            BlipController.scheduleNextAlarm();
        }
    }

    @SuppressWarnings("deprecation")
    private void setupPreferences() {
        // Clearing the screen first lets this method run again from the dialog callback without
        // adding a second copy of every preference.
        setPreferenceScreen(null);

        addPreferencesFromResource(R.xml.pref_reliability);
        PreferenceCategory category = (PreferenceCategory)
                findPreference(getString(R.string.key_notification_accuracy_category));
        Preference allowWhileIdle = findPreference(getString(R.string.key_allow_while_idle));

        // Allow-while-idle is removed below API 23; the category null check keeps removal from
        // running when the XML has no such category.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && category != null) {
            category.removePreference(allowWhileIdle);
        }

        Preference resetAccuracyParams = findPreference(getString(R.string.key_reset_accuracy_params));
        // Resetting the accuracy parameters is followed by a reschedule so the next alarm uses the
        // reset values.
        resetAccuracyParams.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlarmScheduler.resetAccuracyParameters(ReliabilitySettings.this);
                if (ConfigStore.getBoolean(ReliabilitySettings.this, "show_toasts")) {
                    Toast.makeText(ReliabilitySettings.this, android.R.string.ok, Toast.LENGTH_SHORT).show();
                }
                BlipController.scheduleNextAlarm();
                return true;
            }
        });

        // Final so the anonymous listener below can use it.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Preference autoLatePref = findPreference(getString(R.string.key_auto_notif_as_alarm));
        if (autoLatePref != null) {
            // When auto late mode is turned off, reset the stored late notification state.
            autoLatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is cast to Boolean, so this preference must be a two-state
                    // one; turning it on changes nothing here and true is returned in both cases
                    // so the value is saved.
                    if (!(Boolean) newValue) {
                        AppLogger.debug("RS", "Reset lateNotificationOccurred");
                        ConfigStore.setBoolean(ReliabilitySettings.this,
                                prefs, "late_occurred", false);
                        ConfigStore.setBoolean(ReliabilitySettings.this,
                                prefs, "late_notif", false);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * First block disables allow-while-idle when alarm mode is on, second disables alarm mode when
     * allow-while-idle is on; for example alarm_mode true and allow_while_idle false leaves
     * allow-while-idle disabled and skips the second block, so alarm mode stays switchable. The
     * first block reads notifAsAlarm's enabled state from the previous call, so the order of the
     * blocks matters.
     */
    private void updateEnabledStates() {
        Preference allowWhileIdle = findPreference(getString(R.string.key_allow_while_idle));
        Preference notifAsAlarm = findPreference(getString(R.string.key_notif_as_alarm));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (allowWhileIdle != null && notifAsAlarm.isEnabled()) {
            boolean alarmMode = ConfigStore.getBoolean(this, prefs, "alarm_mode");
            AppLogger.debug("RS", "alarm mode enabled, allow while idle enable " + !alarmMode);
            allowWhileIdle.setEnabled(!alarmMode);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                notifAsAlarm != null && allowWhileIdle != null && allowWhileIdle.isEnabled()) {
            boolean allowWhileIdleVal = ConfigStore.getBoolean(this, prefs, "allow_while_idle");
            AppLogger.debug("RS", "allow while idle enabled, alarm mode set enable " + !allowWhileIdleVal);
            notifAsAlarm.setEnabled(!allowWhileIdleVal);
        }
    }

    private void showReliabilityWarning() {
        Snackbar snackbar = Snackbar.make(
                getListView(),
                getString(R.string.reliability_warning),
                Snackbar.LENGTH_INDEFINITE);

        // The empty listener only makes the OK button appear; pressing a Snackbar action dismisses
        // it.
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        View view = snackbar.getView();
        TextView tv = (TextView)view.findViewById(R.id.snackbar_text);
        // Allows up to three lines so the warning text is not cut to the default length.
        if (tv != null) tv.setMaxLines(3);
        view.setBackgroundColor(getResources().getColor(R.color.blip_red));
        snackbar.setActionTextColor(getResources().getColor(R.color.blip_white));
        snackbar.show();
    }
}
