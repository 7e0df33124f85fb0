/*
 * Shows the advanced preference screen, built from R.xml.pref_advanced, and reacts to changes in
 * it. onPostCreate applies the stored language, inflates the screen and gives several preferences
 * their own change or click listener objects. It also shows a dialog when the "late_occurred" flag
 * is set but "late_notif" is off. The activity listens for shared preference changes only between
 * onResume and onPause. Changing the notif-as-alarm or allow-while-idle keys reschedules through
 * AlarmScheduler, and changing the debug-logs key refreshes logging.
 */
package it.torvetro.blipblip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.settings.Prefs;
import it.torvetro.blipblip.util.LocaleHelper;
import it.torvetro.blipblip.util.Logger;

public class AdvancedSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Tag passed to Logger.debug.
	 */
	static final String logTag = AdvancedSettings.class.getSimpleName();

	private String currentLanguage;

	@Override
	protected void onPause() {
		super.onPause();
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Pairs with the registration in onResume, so changes made while this screen is not in the
		// foreground do not reach onSharedPreferenceChanged.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Logger.debug(logTag, "onPostCreate");

		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The locale is applied before addPreferencesFromResource, so the titles and summaries
		// resolved while the XML is inflated use the stored language.
		currentLanguage = LocaleHelper.getLanguage(this.getApplicationContext(),
				sharedPrefs);
		LocaleHelper.setLocale(this.getApplicationContext(),
				currentLanguage);
		addPreferencesFromResource(R.xml.pref_advanced);

		// audio stream
		setVolumeControlStream(AlarmScheduler.getAudioStream(this));

		final Context context = this.getApplicationContext();

		// Listen for changes of the time offset
		Preference prefTimeOffset = findPreference(context
				.getString(R.string.key_pref_time_offset));
		// The preferences looked up here and below are used without a null check, so each key must
		// exist in pref_advanced.
		prefTimeOffset
				.setOnPreferenceChangeListener(new TimeOffsetChangeListener(this));

		// check if the late sound occurred, but the late alarm is off
		final boolean lateOccurred = Prefs.getBoolean(context, sharedPrefs,
				"late_occurred");
		final boolean lateNotif = Prefs.getBoolean(context, sharedPrefs,
				"late_notif");
		// The dialog appears only when the late sound has occurred and the late notification is
		// disabled; any other combination of the two flags skips it.
		if (lateOccurred && !lateNotif) {
			Logger.debug(logTag, "Show late notification dialog");
			android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);

			dialog.setTitle(getString(R.string.late_notif_title));
			dialog.setMessage(getString(R.string.late_notif_message));
			dialog.setPositiveButton(getString(R.string.dialog_ok),
					new LateNotifDialogListener(this, context));
			dialog.show();
		}

		// Notification as alarm
		Preference prefNotifAsAlarm = findPreference(getString(R.string.key_notif_as_alarm));
		prefNotifAsAlarm
				.setOnPreferenceChangeListener(new NotifAsAlarmChangeListener(this));
		
		Preference prefNotifAterIdle = findPreference(getString(R.string.key_allow_while_idle));
		
		// If we are not on Marshmallow or newer, remove the option for notifications triggered while idle
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// This only hides the entry below Marshmallow; any value already stored under that key
			// stays in the preferences.
			getPreferenceScreen().removePreference(prefNotifAterIdle);
		}

		// Automatic notification as alarm
		Preference prefAutoSilencerAsAlarm = findPreference(getString(R.string.key_auto_notif_as_alarm));
		prefAutoSilencerAsAlarm
				.setOnPreferenceChangeListener(new AutoNotifAsAlarmChangeListener(
						this, context, sharedPrefs));

		// Notification status
		Preference notification = findPreference(getString(R.string.key_notification_status));
		notification.setOnPreferenceChangeListener(new NotificationStatusChangeListener(this));

		// Beta preference
		Preference usernamePref = findPreference(getString(R.string.key_beta_preference));
		usernamePref.setOnPreferenceClickListener(new BetaPreferenceClickListener(this));

	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String borough) {
		// The key is compared against each of three resource strings in turn. Both alarm-related
		// keys reschedule with a null Intent, and any other key is ignored.
		if (getString(R.string.key_notif_as_alarm).equals(borough)) {
			AlarmScheduler.reschedule(this, (Intent) null);
		} else if (getString(R.string.key_allow_while_idle).equals(borough)) {
			AlarmScheduler.reschedule(this, (Intent) null);
		} else if (getString(R.string.key_debug_logs).equals(borough)) {
			Logger.updateDebugLogging();
		}
	}
}
