/*
 * Builds the main screen in onCreate and wires its controls to preferences. It applies the stored
 * language, runs the upgrade and startup steps, and binds the period, sound, vibration and volume
 * controls to ConfigStore values. Several listeners write a value and then ask BlipController to
 * reschedule or restart the notifying service. A SharedPreferences listener, registered in
 * onCreate and removed in onDestroy, keeps the volume stream, the action-bar service switch and
 * the next-notification text in step with changes made elsewhere. Dialog state is kept in
 * AtomicBoolean fields, written in onSaveInstanceState and read back in onCreate, so open dialogs
 * survive recreation.
 */
package it.torvetro.blipblip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.torvetro.blipblip.startup.Startup;
import it.torvetro.blipblip.startup.Upgrader;
import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.features.FeatureCheck;
import it.torvetro.blipblip.notification.CheckBoxDialog;
import it.torvetro.blipblip.notification.FeedbackDialog;
import it.torvetro.blipblip.notification.NextNotificationView;
import it.torvetro.blipblip.notification.ScheduleAdapter;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.HuaweiProtectedApps;
import it.torvetro.blipblip.log.LocaleHelper;
import it.torvetro.blipblip.log.MemoryStats;
import it.torvetro.blipblip.scheduling.AlarmScheduler;
import it.torvetro.blipblip.settings.ConfigStore;
import it.torvetro.blipblip.settings.GeneralSettings;
import it.torvetro.blipblip.settings.NotificationSettings;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main application activity.
 * Manages the user interface - volume control, next notification display,
 * sound and vibration selection, test button.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shows the next notification time. It is refreshed by the preference listener and in
     * onResume.
     */
    private NextNotificationView nextNotificationView;
    /**
     * Kept in a field so it stays reachable while registered, since SharedPreferences does not
     * keep its listeners alive by itself. onDestroy also needs this same instance to unregister
     * it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Service on/off switch in the action bar. It is null until onCreateOptionsMenu runs, and
     * syncServiceSwitch checks for that.
     */
    SwitchCompat actionSwitch;
    DialogManager dialogManager;
    /**
     * Set once the user answers the notification question dialog. It is saved so recreation does
     * not show the question again.
     */
    final AtomicBoolean notifDialogInteracted = new AtomicBoolean(false);
    /**
     * problemEditing and feedbackEditing record which feedback dialog is open, so onCreate can
     * rebuild it with the saved text.
     */
    final AtomicBoolean problemEditing = new AtomicBoolean(false);
    final AtomicBoolean feedbackEditing = new AtomicBoolean(false);
    /**
     * True while the rate dialog should be visible. It is passed to BlipController.showRateDialog
     * together with feedbackEditing.
     */
    final AtomicBoolean rateDialogShown = new AtomicBoolean(false);
    /**
     * View of the open feedback dialog, read in onSaveInstanceState. It is null when no feedback
     * dialog is open.
     */
    View feedbackDialogView;
    /**
     * Language applied in onCreate. onResume compares it with the stored value and recreates the
     * activity when they differ.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.debug("MA", "onCreate mem " + new MemoryStats.MemorySnapshot(this).toString());
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        language = ConfigStore.getString(this, "language");

        // The language is applied before setContentView and before the string lookups that follow.
        LocaleHelper.setLanguage(getApplicationContext(), language);

        // this should control which physical volume controls we are using
        this.setVolumeControlStream(BlipController.getAudioStream(this));
        setContentView(R.layout.activity_main);

        // Upgrader runs before Startup.init, and both run before any view below reads preferences.
        Upgrader.upgrade(this);
        Startup.init(this);

        final TextView nextNotificationText = (TextView) findViewById(R.id.next_notification);
        nextNotificationView = new NextNotificationView(this, nextNotificationText);

        // Scheduled with the application context; the returned text is only logged.
        final String msg = RestartScheduler.scheduleNormalRestart(BlipApplication.getAppContext());
        AppLogger.debug("MA", msg);

        // Tapping the next-notification text opens a list of upcoming notifications. The dialog is
        // shown first with its adapter, and the schedule is loaded on a separate thread so the UI
        // thread is not held up.
        nextNotificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppDialogTheme);
                builder.setTitle(getString(R.string.upcoming_notifications)).setCancelable(true)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                final ListView scheduleView = new ListView(MainActivity.this);
                final ScheduleAdapter scheduleAdapter = new ScheduleAdapter(MainActivity.this);
                scheduleView.setAdapter(scheduleAdapter);
                builder.setView(scheduleView);
                builder.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NextNotificationView.updateSchedule(MainActivity.this, scheduleAdapter);
                    }
                }).start();
            }
        });

        //show the dropdown menu with time period
        Spinner spinner = (Spinner) findViewById(R.id.periodSpinner);
        ArrayAdapter<Period> periodAdapter = new ArrayAdapter<Period>(this,
                R.layout.spinner_view, Period.getPeriodArray(this));
        periodAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner.setAdapter(periodAdapter);
        // The selection is set without animation from Period's stored index. On a change, the new
        // index is saved first and the next alarm is then rescheduled, so the new period takes
        // effect.
        spinner.setSelection(Period.getSelectedIndex(this), false);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        Period.saveSelectedIndex(prefs, position);

                        // Reschedule the next alarm for the new period
                        BlipController.scheduleNextAlarm();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // Index into the sound_names array. The listener compares before writing, so picking the
        // position already stored neither writes nor restarts the notify service.
        int soundIndex = ConfigStore.getInt(this, prefs, "sound");
        // drop down menu with sound kind selection
        Spinner spinnerSound = (Spinner) findViewById(R.id.soundSpinner);
        ArrayAdapter<CharSequence> soundAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_view, getResources().getStringArray(R.array.sound_names));
        soundAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerSound.setAdapter(soundAdapter);
        spinnerSound.setSelection(soundIndex);
        spinnerSound.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (ConfigStore.getInt(MainActivity.this, prefs, "sound") != position) {
                            ConfigStore.setInt(MainActivity.this, prefs, "sound", position);
                            BlipController.startNotifyService(MainActivity.this);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // vibration switch and drop down menu with vibration type selection
        SwitchCompat switchVibrate = (SwitchCompat) findViewById(R.id.vibrateSwitch);
        // vib_status is stored as 1 for on and 0 for off.
        switchVibrate.setChecked(ConfigStore.getInt(this, prefs, "vib_status") == 1);
        switchVibrate.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigStore.setInt(MainActivity.this, prefs, "vib_status", isChecked ? 1 : 0);
            }
        });
        int vibIndex = ConfigStore.getInt(this, prefs, "vibration");
        Spinner spinnerVibrate = (Spinner) findViewById(R.id.vibrateSpinner);
        ArrayAdapter<CharSequence> vibrationAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_view, getResources().getStringArray(R.array.vibration_names));
        vibrationAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerVibrate.setAdapter(vibrationAdapter);
        spinnerVibrate.setSelection(vibIndex);
        spinnerVibrate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Written only when it differs. Unlike the sound spinner, no service restart
                // follows.
                if (ConfigStore.getInt(MainActivity.this, prefs, "vibration") != position) {
                    ConfigStore.setInt(MainActivity.this, prefs, "vibration", position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabTestButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test button sends the "test_sound" action to BlipService rather than playing
                // a sound here.
                final Intent intent = new Intent(MainActivity.this, BlipService.class);
                intent.setAction("test_sound");
                startService(intent);
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });

        // Volume is stored only when the finger lifts, in onStopTrackingTouch. The seek progress
        // is converted with volumeToSlider, saved as the "volume" float, and the volume notify
        // service is started. ADJUST_SAME with FLAG_SHOW_UI then shows the system volume panel for
        // the app's stream without changing its level.
        SeekBar volumeSeek = (SeekBar) findViewById(R.id.seekVolume);
        volumeSeek.setProgress(BlipController.getVolumeLevel(this));
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLogger.debug("MA", "Updating test volume");
                int progress = seekBar.getProgress();
                final float slideValue = BlipController.volumeToSlider(MainActivity.this, progress);
                ConfigStore.setFloat(MainActivity.this, "volume", slideValue);

                BlipController.startVolumeNotifyService(MainActivity.this);

                // Show the system volume UI for the current stream
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(BlipController.getAudioStream(MainActivity.this), AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Handles three groups of keys and ignores all others. The audio stream key moves the
        // hardware volume keys to the new stream and restarts the notify service. The service key
        // resyncs the action-bar switch and refreshes the next-notification text. The
        // next-notification time and day-offset keys refresh that text.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (getApplicationContext().getString(R.string.key_pref_audio_stream).equals(key)) {
                    AppLogger.debug("MA", "Updated stream after preference change.");
                    MainActivity.this.setVolumeControlStream(BlipController.getAudioStream(MainActivity.this));
                    BlipController.startNotifyService(MainActivity.this);
                } else if (ConfigStore.getPrefKeyName(MainActivity.this, "service").equals(key)) {
                    syncServiceSwitch();
                    // update next notification time when the service setting changes
                    if (nextNotificationView != null) {
                        nextNotificationView.refresh(getApplicationContext());
                    }
                } else if (getApplicationContext().getResources().getString(R.string.key_next_notification_time).equals(key)
                        || getApplicationContext().getResources().getString(R.string.key_next_notification_day_offset).equals(key)) {
                    if (nextNotificationView != null) {
                        nextNotificationView.refresh(MainActivity.this);
                    }
                }
            }
        };
        // Unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // A null bundle means a fresh start, so all flags keep their false defaults.
        if (savedInstanceState != null) {
            problemEditing.set(savedInstanceState.getBoolean("problem_editing"));
            feedbackEditing.set(savedInstanceState.getBoolean("feedback_editing"));
            if (problemEditing.get() || feedbackEditing.get()) {
                final String text = savedInstanceState.getString("feedback_text");
                final Boolean includeLogs = savedInstanceState.getBoolean("feedback_logs");
                // Rebuilds the open feedback dialog with the saved text and checkbox. When both
                // flags are set, problem editing takes precedence: mode 0, as in
                // showProblemDialog, otherwise 2. getBoolean yields false if "feedback_logs" was
                // never saved.
                feedbackDialogView = FeedbackDialog.createView(this,
                        problemEditing.get() ? 0 : 2,
                        text, includeLogs, new FeedbackDialog.FeedbackCallback() {
                            @Override
                            public void onDone() {
                                // When the dialog finishes, the view and both editing flags are
                                // cleared, so a later save records no open dialog.
                                feedbackDialogView = null;
                                problemEditing.set(false);
                                feedbackEditing.set(false);
                            }
                        });
            }
            notifDialogInteracted.set(savedInstanceState.getBoolean("notif_dialog_interacted"));
            rateDialogShown.set(savedInstanceState.getBoolean("rate_dialog"));
        }

        // show notification dialog once, when app is opened by foreground notification
        final Intent intent = getIntent();
        // Shown only when the activity was launched with the foreground notification's action, the
        // question has not been answered in this activity's saved state, and the don't-ask
        // preference is not set.
        if (intent != null && !notifDialogInteracted.get() && "it.torvetro.blipblip.FOREGROUND_NOTIF".equals(intent.getAction())) {
            final String dontAskHideNotificationKey = getString(R.string.key_dont_ask_hide_notification);
            final boolean dontAskHideNotification = prefs.getBoolean(dontAskHideNotificationKey, false);
            if (!dontAskHideNotification) {
                final CheckBoxDialog dialog = new CheckBoxDialog(this, false,
                        R.string.dont_show_again, R.string.notification_question_title,
                        getString(R.string.notification_question_message2),
                        R.string.hide_notification, R.string.display_notification,
                        R.string.action_settings);
                dialog.setListener(new CheckBoxDialog.CheckedClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The don't-ask choice is saved for every button except the neutral
                        // settings button. Leaving for notification settings therefore keeps the
                        // question for the next launch.
                        if (which != DialogInterface.BUTTON_NEUTRAL && isChecked) {
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(dontAskHideNotificationKey, true);
                            editor.apply();
                        }
                        if (DialogInterface.BUTTON_NEGATIVE == which) {
                            ConfigStore.setBoolean(MainActivity.this, "notif_display", false);
                            final String key = ConfigStore.getPrefKeyName(MainActivity.this, "notif_display");
                            // Both calls run in this order, first with true and then with false,
                            // after notif_display has been set to false.
                            BlipController.handlePreferenceChange(MainActivity.this, key, true);
                            BlipController.handlePreferenceChange(MainActivity.this, key, false);
                        }
                        // The neutral button opens the notification settings screen.
                        if (DialogInterface.BUTTON_NEUTRAL == which) {
                            AppLogger.warn("MA", "Show notification settings");
                            final Intent intent = new Intent(MainActivity.this, NotificationSettings.class);
                            startActivity(intent);
                        }
                        // Any button marks the dialog as answered, so recreation does not show it
                        // again.
                        notifDialogInteracted.set(true);
                    }
                });
                dialog.show();
            }
        }

        // Reopens the rate dialog if it was open when the state was saved.
        if (rateDialogShown.get()) {
            BlipController.showRateDialog(this, rateDialogShown, feedbackEditing);
        }

        // Created after the saved-state restore above. restoreAboutDialog reopens the about dialog
        // only if the bundle says it was visible.
        dialogManager = new DialogManager(this);
        dialogManager.restoreAboutDialog(this, savedInstanceState);

        boolean killWarningDisplayed = false;
        // The kill check receives the count of pending alarms from AlarmScheduler. The
        // protected-apps prompt is tried only when the kill warning was not shown, so at most one
        // of the two appears on a launch.
        if (RestartScheduler.wasKilled(this, AlarmScheduler.countPendingAlarms(this))) {
            final CheckBoxDialog.CheckedClickListener killWarningListener = new CheckBoxDialog.CheckedClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Remember "Don't show again" choice.
                        final SharedPreferences.Editor editor = prefs.edit();
                        // The checkbox value is stored as given. Pressing OK with the box
                        // unchecked writes false, so the warning can come back.
                        editor.putBoolean(getString(R.string.key_dont_show_kill_warn), isChecked);
                        editor.apply();
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Launch send problem report
                        showProblemDialog();
                    }
                }
            };
            killWarningDisplayed = dialogManager.showKillWarning(this, killWarningListener);
        }
        if (!killWarningDisplayed) {
            final CheckBoxDialog.CheckedClickListener huaweiWarningListener = new CheckBoxDialog.CheckedClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Remember "Don't show again" choice.
                        final SharedPreferences.Editor editor = prefs.edit();
                        // Saves the choice and then opens the protected-apps settings. Other
                        // buttons save nothing.
                        editor.putBoolean(getString(R.string.key_dont_show_huawei_protercted_apps), isChecked);
                        editor.apply();
                        HuaweiProtectedApps.openHuaweiProtectedApps(MainActivity.this);
                    }
                }
            };
            dialogManager.showHuaweiDialog(this, huaweiWarningListener);
        }

        boolean serviceEnabled = ConfigStore.getBoolean(this, prefs, "service");
        // Any existing alarm is cancelled first. With the service disabled no alarm remains; with
        // it enabled, the restart and reschedule start from that cleared state.
        AlarmScheduler.cancelAlarm(this);
        if(serviceEnabled){
            BlipController.restartService(this);
            BlipController.scheduleNextAlarm();
        }

        final FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.fabTestButton);
        BlipController.showPowerSavingSnackbar(this, findViewById(R.id.snackbarPosition), fabButton);

        // Runs last, after the service restart and alarm scheduling above.
        BlipController.forceUpdateNotification(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A language changed in settings is picked up on return by recreating the activity, which
        // runs onCreate again with the new value. Otherwise the quiet-day snackbar may be shown.
        if (!ConfigStore.getString(this, "language").equals(language)) {
            this.recreate();
        } else {
            final FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.fabTestButton);
            BlipController.showQuietDaySnackbar(this, findViewById(R.id.snackbarPosition), fabButton);
        }
        if (nextNotificationView != null) {
            nextNotificationView.refresh(this);
        }
        syncServiceSwitch();
        FeedbackDialog.dismissProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);

        if (FeatureCheck.isFeatureSupported(this)) {
            shareItem.setVisible(false);
        }

        final MenuItem switchItem = menu.findItem(R.id.action_switch);
        // The switch is the menu item's action view. It is stored before syncServiceSwitch is
        // called so the sync can set its state.
        actionSwitch = (SwitchCompat) switchItem.getActionView();
        final boolean serviceEnabled = syncServiceSwitch();

        final SwitchCompat switchView = actionSwitch;
        final FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.fabTestButton);
        final View snackbarPosition = findViewById(R.id.snackbarPosition);

        // With the service off, the service-disabled snackbar appears as soon as the menu is
        // built.
        if (!serviceEnabled) {
            BlipController.showServiceDisabledSnackbar(this, switchView, snackbarPosition, fabButton);
        }

        // The listener is attached after the initial sync, so setting the switch from preferences
        // here does not call setServiceEnabled. Toggling saves the state through BlipController,
        // then shows the quiet-day snackbar when turned on or the service-disabled snackbar when
        // turned off.
        switchView.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BlipController.setServiceEnabled(MainActivity.this, isChecked);
                if (isChecked) {
                    BlipController.showQuietDaySnackbar(MainActivity.this, snackbarPosition, fabButton);
                } else {
                    BlipController.showServiceDisabledSnackbar(MainActivity.this, switchView, snackbarPosition, fabButton);
                }
            }
        });
        return true;
    }

    /**
     * Returns the stored service flag even when the switch does not exist yet. It is called from
     * onResume, the preference listener and onCreateOptionsMenu.
     */
    private boolean syncServiceSwitch() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean serviceEnabled = ConfigStore.getBoolean(this, prefs, "service");
        if (actionSwitch != null) {
            actionSwitch.setChecked(serviceEnabled);
        }
        return serviceEnabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        int id = item.getItemId();

        // Settings, about and send-logs return true directly. Share, rate and any other item also
        // go through the superclass, whose result is returned.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, GeneralSettings.class));
        } else if (id == R.id.action_about) {
            dialogManager.showAbout(this);
        } else if (id == R.id.action_send_logs) {
            showProblemDialog();
        } else {
            if (id == R.id.action_share) {
                BlipController.shareApp(this);
            } else if (id == R.id.action_rate) {
                // Set before showing, so a state save while the rate dialog is open reopens it in
                // onCreate.
                rateDialogShown.set(true);
                BlipController.showRateDialog(this, rateDialogShown, feedbackEditing);
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Opens an empty problem report: mode 0, no text and no log choice. problemEditing stays true
     * until the dialog's onDone, so its text is saved if the activity is recreated meanwhile.
     */
    private void showProblemDialog() {
        problemEditing.set(true);
        feedbackDialogView = FeedbackDialog.createView(this, 0, null, null,
                new FeedbackDialog.FeedbackCallback() {
                    @Override
                    public void onDone() {
                        feedbackDialogView = null;
                        problemEditing.set(false);
                    }
                });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle saveState) {
        // The editing flags are always written. The text and the log checkbox are written only
        // while a feedback view exists, and onCreate reads them back only when one of the flags is
        // set.
        saveState.putBoolean("problem_editing", problemEditing.get());
        saveState.putBoolean("feedback_editing", feedbackEditing.get());
        if (feedbackDialogView != null) {
            final EditText feedbackText = (EditText) feedbackDialogView.findViewById(R.id.feedback_dialog_text);
            if (feedbackText != null) {
                saveState.putString("feedback_text", feedbackText.getText().toString());
            }
            Boolean includeLogs = ((CheckBox) feedbackDialogView.findViewById(R.id.feedback_dialog_checkbox)).isChecked();
            saveState.putBoolean("feedback_logs", includeLogs);
        }
        saveState.putBoolean("notif_dialog_interacted", notifDialogInteracted.get());
        saveState.putBoolean("rate_dialog", rateDialogShown.get());
        // The about state goes into the same bundle under DialogManager's own key.
        dialogManager.saveAboutState(saveState);
        super.onSaveInstanceState(saveState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // update recent alive time
        RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), false);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate so it no longer refers to this destroyed
        // activity.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }
}
