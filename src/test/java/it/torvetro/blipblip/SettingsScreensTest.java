/*
 * Robolectric tests that open each settings activity and change preferences through the widgets or
 * their setters. They then check what lands in the default shared preferences and ConfigStore,
 * along with the dialogs, notifications, services and alarms that follow. The open helper builds
 * and idles an activity, checkBox casts a preference looked up by key, and pickTime sets a
 * TimePicker inside a dialog and confirms it. Several tests chain steps on one screen, so later
 * asserts rely on the state left by earlier steps.
 */
package it.torvetro.blipblip;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.torvetro.blipblip.settings.AdvancedSettings;
import it.torvetro.blipblip.settings.ConfigStore;
import it.torvetro.blipblip.settings.DaysOfWeekPreference;
import it.torvetro.blipblip.settings.EditTextIntegerPreference;
import it.torvetro.blipblip.settings.ExperimentalSettings;
import it.torvetro.blipblip.settings.GeneralSettings;
import it.torvetro.blipblip.settings.NotificationSettings;
import it.torvetro.blipblip.settings.ReliabilitySettings;
import it.torvetro.blipblip.settings.SilentModeSettings;
import it.torvetro.blipblip.settings.TimePreference;
import it.torvetro.blipblip.settings.VibrateModeSettings;
import it.torvetro.blipblip.settings.VisualSettings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Builds the activity through create, start, resume and visible via setup, then idles so work
     * posted during startup has run before the test reads the screen.
     */
    private static <T extends PreferenceActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Device.idle();
        return activity;
    }

    /**
     * The cast throws ClassCastException if the key belongs to another preference type, and the
     * method returns null if the key is absent.
     */
    private static CheckBoxPreference checkBox(PreferenceActivity screen, String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    private static void pickTime(Dialog dialog, int hour, int minute) {
        // Finds a TimePicker in the dialog's view tree, sets the hour and minute, and presses the
        // positive button; the idle lets whatever the click posts, such as a follow-up dialog,
        // appear before the caller goes on.
        TimePicker picker = Device.find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test
    public void changingTheLanguageRecreatesTheScreen() {
        ActivityController<GeneralSettings> controller = Robolectric.buildActivity(GeneralSettings.class).setup();
        GeneralSettings first = controller.get();
        ListPreference language = (ListPreference) first.findPreference("key_language");

        // Calls the change listener by hand before storing the value, in the same order a real
        // preference follows: it consults its listener, then persists.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "en");
        language.setValue("en");
        Device.idle();

        // The controller now holds a different activity instance, which shows the screen was
        // recreated, and the new instance's summary shows the chosen language.
        assertNotSame(first, controller.get());
        assertEquals("English", ((ListPreference) controller.get().findPreference("key_language")).getSummary());
    }

    @Test
    public void quietTimeDaysAndOffsetAreStoredAndMoveTheNextBlip() {
        // Quiet hours are turned on before the screen opens, and a blip is scheduled, so choosing
        // the window has an existing alarm to move.
        prefs.edit().putBoolean("key_quiet_hours", true).commit();
        GeneralSettings screen = open(GeneralSettings.class);
        BlipController.scheduleNextAlarm();

        ((TimePreference) screen.findPreference("key_quiet_time_start")).performClick(screen.getPreferenceScreen());
        // Confirming the start time brings up a second dialog for the end, so the latest dialog
        // after this call is the end picker.
        pickTime(ShadowDialog.getLatestDialog(), 1, 0);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals("Quiet hours until", shadowOf((AlertDialog) end).getTitle().toString());
        pickTime(end, 23, 0);
        // Both times are stored as hour and minute without zero padding, so 1:00 is saved as
        // "1:0".
        assertEquals("1:0", prefs.getString("key_quiet_time_start", null));
        assertEquals("23:0", prefs.getString("key_quiet_time_end", null));
        // Hourly blips: only 23:00 and 0:00 are left outside the quiet time.
        Calendar next = Calendar.getInstance();
        // The next alarm's trigger time is read into a calendar in the default time zone so its
        // hour of day can be compared.
        next.setTimeInMillis(Device.alarmFor(BlipActionReceiver.class).triggerAtTime);
        assertTrue(next.get(Calendar.HOUR_OF_DAY) == 23 || next.get(Calendar.HOUR_OF_DAY) == 0);

        DaysOfWeekPreference days = (DaysOfWeekPreference) screen.findPreference("key_quiet_days");
        // Setting the values both persists the set and rebuilds the summary as the day names
        // joined by commas.
        days.setValues(new HashSet<>(Arrays.asList("mon", "wed")));
        assertEquals("Monday, Wednesday", days.getSummary());
        assertEquals(new HashSet<>(Arrays.asList("mon", "wed")), prefs.getStringSet("key_quiet_days", null));

        EditTextIntegerPreference offset = (EditTextIntegerPreference) screen.findPreference("key_pref_time_offset");
        // Integer text is normalised when saved: "007" is stored as "7", and text that is not a
        // number, such as "seven", is stored as "0".
        offset.setText("007");
        assertEquals("7", prefs.getString("key_pref_time_offset", null));
        offset.setText("seven");
        assertEquals("0", prefs.getString("key_pref_time_offset", null));
    }

    @Test
    public void integerPreferencesWithAValueEnableTheirDependents() {
        GeneralSettings screen = open(GeneralSettings.class);
        // A plain preference added to the screen serves as the dependent, so its enabled state can
        // be watched as its dependency changes.
        Preference dependent = new Preference(screen);
        screen.getPreferenceScreen().addPreference(dependent);
        dependent.setDependency("key_pref_time_offset");
        assertTrue(dependent.isEnabled());

        // The EditTextIntegerPreference from this package, not the one in settings, is used here:
        // with no text it disables its dependent, and setting "5" enables it.
        it.torvetro.blipblip.EditTextIntegerPreference earlier = new it.torvetro.blipblip.EditTextIntegerPreference(screen);
        earlier.setKey("earlier_offset");
        screen.getPreferenceScreen().addPreference(earlier);
        dependent.setDependency("earlier_offset");
        assertFalse(dependent.isEnabled());
        earlier.setText("5");
        assertTrue(dependent.isEnabled());
    }

    @Test
    public void advancedSettingsStreamHiddenDebugToggleAndLateDialog() {
        // A late-notification flag stored before the screen opens makes it show the late dialog at
        // start.
        prefs.edit().putBoolean("key_late_notif_occurred", true).commit();
        AdvancedSettings screen = open(AdvancedSettings.class);

        AlertDialog late = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Late notifications", shadowOf(late).getTitle().toString());
        // Accepting the dialog turns on late_notif in ConfigStore.
        late.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(ConfigStore.getBoolean(app, "late_notif"));

        ((ListPreference) screen.findPreference("key_pref_audio_stream")).setValue("alarm");
        assertEquals(AudioManager.STREAM_ALARM, screen.getVolumeControlStream());
        assertEquals("action_notify", Device.lastStartedService().getAction());

        // The debug log option stays absent until the toast box has been toggled 20 times: 19
        // toggles leave it hidden, and the 20th adds it.
        assertNull(screen.findPreference("key_debug_logs"));
        CheckBoxPreference toasts = checkBox(screen, "key_toast_notifications");
        for (int i = 0; i < 19; i++) {
            toasts.setChecked(!toasts.isChecked());
        }
        assertNull(screen.findPreference("key_debug_logs"));
        toasts.setChecked(!toasts.isChecked());
        assertNotNull(screen.findPreference("key_debug_logs"));
    }

    @Test
    public void notificationSettingsUpdateTheNotificationAndWarnWhenForegroundGoesOff() {
        // Turning keep_service off and showing a non-foreground notification first gives the
        // screen a notification with id 2 to update.
        prefs.edit().putBoolean("key_keep_service", false).commit();
        BlipService.showNonForegroundNotification(app);
        NotificationSettings screen = open(NotificationSettings.class);

        ((ListPreference) screen.findPreference("key_notification_priority")).setValue("max");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Notification.PRIORITY_MAX, shadowOf(manager).getNotification(2).priority);

        // Both options are turned on directly so the dismissible checkbox has a foreground service
        // to switch off.
        ConfigStore.setBoolean(app, "keep_service", true);
        ConfigStore.setBoolean(app, "foreground_service", true);
        // Making the notification dismissible turns off foreground_service and keep_service and
        // opens a warning dialog.
        checkBox(screen, "key_dismissible_notification").setChecked(true);
        Device.idle();
        assertFalse(ConfigStore.getBoolean(app, "foreground_service"));
        assertFalse(ConfigStore.getBoolean(app, "keep_service"));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Foreground service off", shadowOf(warning).getTitle().toString());

        // The neutral button undoes the change: foreground_service comes back on and dismiss_notif
        // goes off.
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Device.idle();
        assertTrue(ConfigStore.getBoolean(app, "foreground_service"));
        assertFalse(ConfigStore.getBoolean(app, "dismiss_notif"));
        // The screen is built again with the restored values.
        assertFalse(checkBox(screen, "key_dismissible_notification").isChecked());
    }

    @Test
    public void reliabilityAlarmModeExcludesAllowWhileIdleAndResetRestoresAccuracy() {
        // The screen opens with a snackbar showing a warning text.
        ReliabilitySettings screen = open(ReliabilitySettings.class);
        assertEquals("Change these options only when notifications come late or not at all.",
                ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
        CheckBoxPreference alarmMode = checkBox(screen, "key_notif_as_alarm");
        CheckBoxPreference whileIdle = checkBox(screen, "key_allow_while_idle");
        // Alarm mode and allow-while-idle exclude each other: with allow-while-idle checked at
        // start, alarm mode is disabled, and checking alarm mode in turn disables
        // allow-while-idle.
        assertFalse(alarmMode.isEnabled());

        whileIdle.setChecked(false);
        assertTrue(alarmMode.isEnabled());
        alarmMode.setChecked(true);
        assertFalse(whileIdle.isEnabled());
        // In alarm mode the blip alarm carries AlarmClockInfo, so it is set as an alarm clock.
        assertNotNull(Device.alarmFor(BlipActionReceiver.class).getAlarmClockInfo());

        // These values are set away from their defaults so the reset button's effect shows: it
        // brings max_obs_delay back to 0 and aggr_sched back to 12.
        ConfigStore.setInt(app, "max_obs_delay", 5000);
        ConfigStore.setInt(app, "aggr_sched", 3);
        screen.findPreference("key_reset_accuracy_params").performClick(screen.getPreferenceScreen());
        assertEquals(0, ConfigStore.getInt(app, "max_obs_delay"));
        assertEquals(12, ConfigStore.getInt(app, "aggr_sched"));
    }

    @Test
    public void experimentalSilentVibrateAndVisualScreensStoreTheirOptions() {
        // Each screen's checkbox writes through to its own ConfigStore key, which has a shorter
        // name than the preference key.
        ExperimentalSettings experimental = open(ExperimentalSettings.class);
        assertTrue(((TextView) experimental.findViewById(R.id.snackbar_text)).getText().toString().contains("experimental"));
        checkBox(experimental, "key_low_volume_fix").setChecked(true);
        assertTrue(ConfigStore.getBoolean(app, "vol_fix"));

        checkBox(open(SilentModeSettings.class), "key_sound_in_silent_mode").setChecked(true);
        assertTrue(ConfigStore.getBoolean(app, "sound_in_sm"));
        checkBox(open(VibrateModeSettings.class), "key_force_vibrate_in_vibrate_mode").setChecked(true);
        assertTrue(ConfigStore.getBoolean(app, "fvibrate_in_vm"));
        checkBox(open(VisualSettings.class), "key_force_screen_in_vibrate_mode").setChecked(true);
        assertTrue(ConfigStore.getBoolean(app, "screen_in_vm"));
    }
}
