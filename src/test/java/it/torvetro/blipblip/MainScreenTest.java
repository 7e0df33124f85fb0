/*
 * Drives MainActivity under Robolectric through its controls, menus, dialogs and snackbars,
 * checking what it saves to preferences, the alarm it leaves for BlipActionReceiver and the
 * services or activities it starts. start builds the activity through its full setup and idles the
 * main looper; the snackbar helpers read the newest child of the snackbarPosition container, and
 * latestDialog returns the last dialog shown. Device.lastStartedService is called before an action
 * to drop earlier service starts, so the next call returns only that action's own start.
 */
package it.torvetro.blipblip;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import it.torvetro.blipblip.log.DayLabels;
import it.torvetro.blipblip.notification.ScheduleAdapter;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private MainActivity start() {
        // setup takes the activity through create, start, resume and visible; idling then lets
        // posted work such as alarm scheduling finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();
        return activity;
    }

    private static ShadowAlarmManager.ScheduledAlarm blipAlarm() {
        return Device.alarmFor(BlipActionReceiver.class);
    }

    /** The newest snackbar, or null. */
    static ViewGroup snackbar(Activity activity) {
        // Snackbars are added as children of snackbarPosition, so the last child is the newest.
        ViewGroup bottom = (ViewGroup) activity.findViewById(R.id.snackbarPosition);
        return bottom.getChildCount() == 0 ? null : (ViewGroup) bottom.getChildAt(bottom.getChildCount() - 1);
    }

    static String snackbarText(Activity activity) {
        // Needs a snackbar to be shown; with none, snackbar returns null and this throws a
        // NullPointerException.
        return ((TextView) snackbar(activity).findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void opensWithStoredChoicesAndNextNotification() {
        // Stores period item 2, sound 1, vibration on with pattern item 3 and the volume slider at
        // 0.5.
        prefs.edit().putInt("selectedPeriodItem", 2).putInt("key_selected_sound", 1)
                .putInt("key_vibrate", 1).putInt("key_vibrate_item", 3).putFloat("key_volume", 0.5f).commit();

        MainActivity activity = start();

        assertEquals("10 minutes", ((Spinner) activity.findViewById(R.id.periodSpinner)).getSelectedItem().toString());
        assertEquals("Beep", ((Spinner) activity.findViewById(R.id.soundSpinner)).getSelectedItem());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.vibrateSwitch)).isChecked());
        assertEquals("Short double", ((Spinner) activity.findViewById(R.id.vibrateSpinner)).getSelectedItem());
        // The stored 0.5 appears as progress 90, the same mapping sliderToVolume gives.
        assertEquals(90, ((SeekBar) activity.findViewById(R.id.seekVolume)).getProgress());
        String next = ((TextView) activity.findViewById(R.id.next_notification)).getText().toString();
        // Whether it reads today or tomorrow depends on when the test runs.
        assertTrue(next, next.matches("Next notification (today|tomorrow) at \\d.*"));
        assertNotNull(blipAlarm());
    }

    @Test
    public void choosingAPeriodSavesItAndMovesTheNextAlarm() {
        MainActivity activity = start();
        long before = blipAlarm().triggerAtTime;

        ((Spinner) activity.findViewById(R.id.periodSpinner)).setSelection(0);
        Device.idle();

        assertEquals(0, prefs.getInt("selectedPeriodItem", -1));
        long next = blipAlarm().triggerAtTime;
        // Period item 0 is the shortest, so the new alarm comes no later than the old one and
        // within a minute.
        assertTrue(next <= before);
        assertTrue(next - System.currentTimeMillis() <= 60 * 1000);
    }

    @Test
    public void soundVibrationAndVolumeAreSaved() {
        MainActivity activity = start();
        // Drains starts queued by opening the activity, so the volume check reads only the start
        // the slider causes.
        Device.lastStartedService();

        ((Spinner) activity.findViewById(R.id.soundSpinner)).setSelection(2);
        ((SwitchCompat) activity.findViewById(R.id.vibrateSwitch)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.vibrateSpinner)).setSelection(4);
        // Lets the spinner and switch listeners run before the values are read back.
        Device.idle();
        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekVolume);
        volume.setProgress(50);
        // Setting progress in code does not end a drag, so the test calls onStopTrackingTouch
        // itself; the volume is saved only there.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);

        assertEquals(2, prefs.getInt("key_selected_sound", 0));
        assertEquals(1, prefs.getInt("key_vibrate", 0));
        assertEquals(4, prefs.getInt("key_vibrate_item", 0));
        assertEquals(50, BlipController.getVolumeLevel(activity));
        // A saved volume change is also sent to the service.
        assertEquals("action_notify_volume", Device.lastStartedService().getAction());
    }

    @Test
    public void testButtonPlaysTheSoundAndVibrates() {
        prefs.edit().putInt("key_vibrate", 1).putInt("key_vibrate_item", 2).commit();
        MainActivity activity = start();
        // Drains starts made while opening, so the next read is the test button's own start.
        Device.lastStartedService();

        activity.findViewById(R.id.fabTestButton).performClick();
        Intent intent = Device.lastStartedService();
        assertEquals("test_sound", intent.getAction());
        // The captured intent is run as a real service so the player and vibrator are used.
        Robolectric.buildService(BlipService.class, intent).create().startCommand(0, 1);
        Device.idle();

        assertTrue(Device.players.get(Device.players.size() - 1).isPlaying());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator received the pattern of vibration item 2 stored above.
        assertEquals(100, shadowOf(vibrator).getPattern()[0]);
        assertEquals(300, shadowOf(vibrator).getPattern()[1]);
    }

    @Test
    public void serviceSwitchCancelsOrSchedulesTheAlarmAndShowsTheEnableSnackbar() {
        // Turns off the power-saving warning so the service snackbar is the only one shown.
        prefs.edit().putBoolean("key_disable_power_saving_warning", true).commit();
        MainActivity activity = start();

        activity.actionSwitch.setChecked(false);
        Device.idle();
        assertFalse(ConfigStore.getBoolean(activity, "service"));
        assertNull(blipAlarm());
        assertEquals("BlipBlip is off: no notifications", snackbarText(activity));
        assertEquals("BlipBlip is off", ((TextView) activity.findViewById(R.id.next_notification)).getText().toString());

        // The snackbar's second child is its action button, which turns the service back on.
        snackbar(activity).getChildAt(1).performClick();
        Device.idle();
        assertTrue(ConfigStore.getBoolean(activity, "service"));
        assertTrue(activity.actionSwitch.isChecked());
        assertNotNull(blipAlarm());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void upcomingNotificationsListAWeekAndSkipAQuietDay() throws Exception {
        // The quiet day is two days ahead; the day codes are indexed by DAY_OF_WEEK − 1 because
        // Sunday is 1.
        Calendar quiet = Calendar.getInstance();
        quiet.add(Calendar.DATE, 2);
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        prefs.edit().putStringSet("key_quiet_days",
                new HashSet<>(Arrays.asList(days[quiet.get(Calendar.DAY_OF_WEEK) - 1]))).commit();
        MainActivity activity = start();

        activity.findViewById(R.id.next_notification).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Upcoming notifications", shadowOf(dialog).getTitle().toString());
        ScheduleAdapter adapter = (ScheduleAdapter) Device.find(dialog.getWindow().getDecorView(), ListView.class).getAdapter();
        int count = -1;
        // The list fills in the background, so it polls every 100 ms, up to 100 times, until the
        // count is the same on two reads in a row.
        for (int i = 0; i < 100 && adapter.getCount() != count; i++) {
            count = adapter.getCount();
            Thread.sleep(100);
            Device.idle();
        }

        List<String> headers = new ArrayList<>();
        List<String> items = new ArrayList<>();
        // Rows of view type 1 are day headers and the others hold that day's times.
        for (int i = 0; i < adapter.getCount(); i++) {
            (adapter.getItemViewType(i) == 1 ? headers : items).add(adapter.getItemText(i));
        }
        assertTrue(headers.toString(), headers.contains("Tomorrow"));
        // The quiet day two days ahead is missing while the later days up to a week out remain.
        assertFalse(headers.contains(DayLabels.getDayLabel(activity, 2)));
        assertTrue(headers.contains(DayLabels.getDayLabel(activity, 3)));
        assertTrue(headers.contains(DayLabels.getDayLabel(activity, 7)));
        // A whole day of hourly blips.
        assertEquals(24, items.get(headers.indexOf("Tomorrow")).split(", ").length);
    }

    @Test
    public void fiveStarsOpenTheStorePageFewerOpenFeedbackAndShareSendsTheLink() {
        MainActivity activity = start();

        // Confirming the rating dialog with the positive button opens the store page with
        // ACTION_VIEW.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // The negative button opens the feedback dialog instead and marks feedback as being
        // edited.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals("How could BlipBlip be better?", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(activity.feedbackEditing.get());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, which carries the actual ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app.example/blipblip"));
    }

    @Test
    public void aboutDialogSurvivesRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_about);
        AlertDialog first = latestDialog();
        assertTrue(first.isShowing());

        // recreate destroys and rebuilds the activity; the about dialog must reappear as a new,
        // showing instance.
        controller.recreate();

        AlertDialog second = latestDialog();
        assertTrue(second != first && second.isShowing());
        assertEquals("About BlipBlip", shadowOf(second).getTitle().toString());
        assertEquals("Version 1.47", ((TextView) second.findViewById(R.id.text_about_version)).getText().toString());
    }

    @Test
    public void powerSavingSnackbarStaysAwayOnceConfirmed() {
        MainActivity activity = start();
        // A fresh start shows the power-saving snackbar first; after its action is clicked,
        // neither this screen nor a new start shows it again.
        assertTrue(snackbarText(activity).startsWith("Power saving"));

        snackbar(activity).getChildAt(1).performClick();

        assertNull(snackbar(activity));
        assertNull(snackbar(start()));
    }

    @Test
    public void killWarningShowsWhenAScheduledAlarmWentMissing() {
        // A stored last-scheduled time one second in the past makes start show the kill warning.
        prefs.edit().putLong("key_last_alarm_scheduled_time", System.currentTimeMillis() - 1000).commit();
        start();

        AlertDialog warning = latestDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        ((CheckBox) warning.findViewById(R.id.checkBox)).setChecked(true);
        // Confirming with the box ticked stores the flag that stops the warning from showing
        // again.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(prefs.getBoolean("key_dont_show_kill_warn", false));
    }

    @Test
    public void openedFromTheNotificationItAsksWhetherToHideIt() {
        // This action marks the start as coming from the notification, which makes the activity
        // ask about hiding it.
        Intent intent = new Intent(app, MainActivity.class).setAction("it.torvetro.blipblip.FOREGROUND_NOTIF");
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        AlertDialog question = latestDialog();
        assertEquals("Notification", shadowOf(question).getTitle().toString());
        // Answering no turns the notification display option off.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertFalse(ConfigStore.getBoolean(app, "notif_display"));
    }

    @Test
    public void quietDaySnackbarOpensTheQuietDaySetting() {
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // Makes today a quiet day and turns off the power-saving warning, so the quiet-day
        // snackbar is the one read.
        prefs.edit().putBoolean("key_disable_power_saving_warning", true).putStringSet("key_quiet_days",
                new HashSet<>(Arrays.asList(days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]))).commit();
        MainActivity activity = start();

        assertEquals("Today is a quiet day: no notifications", snackbarText(activity));
        snackbar(activity).getChildAt(1).performClick();
        // The setting screen is started through the application rather than the activity.
        assertEquals("action_quiet_day", shadowOf(app).getNextStartedActivity().getAction());
    }
}
