/*
 * Robolectric tests that drive the app's broadcast receivers and memory callbacks, then check
 * their effects through the alarm manager shadow, the default shared preferences, ConfigStore and
 * the log file. Each test starts from Device.prepare in setUp. It then sends or delivers a
 * broadcast and runs Device.idle so the queued work finishes. Only then does it assert, so the
 * order of send, idle and assert matters.
 */
package it.torvetro.blipblip;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.FileUtils;
import it.torvetro.blipblip.settings.ConfigStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Looks up the pending alarm aimed at BlipScheduleReceiver, which these tests treat as the
     * restart alarm; it is null when none is scheduled.
     */
    private static ShadowAlarmManager.ScheduledAlarm restartAlarm() {
        return Device.alarmFor(BlipScheduleReceiver.class);
    }

    @Test
    public void bootSchedulesTheBlipAndARestartWhichIsLoggedWhenItComes() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot broadcast reach its receiver; asserting before this would find no
        // alarms.
        Device.idle();
        assertNotNull(Device.alarmFor(BlipActionReceiver.class));
        ShadowAlarmManager.ScheduledAlarm restart = restartAlarm();
        // The restart lies twelve hours ahead: 12 * 60 * 60 * 1000 = 43,200,000 ms, measured from
        // the current clock with a 5000 ms tolerance for time passed during the test.
        assertEquals(12 * 60 * 60 * 1000, restart.triggerAtTime - System.currentTimeMillis(), 5000);

        // Firing the restart alarm's PendingIntent stands in for the alarm going off, and the idle
        // after it lets the receiver write its log line.
        restart.operation.send();
        Device.idle();

        assertTrue(FileUtils.readFile(AppLogger.getLogPath()).contains("Successful normal restart"));
    }

    @Test
    public void shutdownIsRecordedSoTheNextStartIsNoKill() {
        // Stores a last scheduled time so the shutdown handling has a scheduled alarm to account
        // for; with nothing scheduled, wasKilled reports no kill in any case.
        prefs.edit().putLong("key_last_alarm_scheduled_time", System.currentTimeMillis()).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Device.idle();

        // The shutdown leaves a positive timestamp and cancels the blip alarm, and it makes the
        // next wasKilled check with 0 report no kill.
        assertTrue(prefs.getLong("shutdown_timestamp", 0) > 0);
        assertNull(Device.alarmFor(BlipActionReceiver.class));
        assertFalse(RestartScheduler.wasKilled(app, 0));
    }

    @Test
    public void packageReplacedRunsTheUpgradeOncePerVersion() {
        // Stored version 80, with period item 4 and the alarm option on, is the pre-upgrade state
        // the receiver must migrate.
        prefs.edit().putInt("key_installed_version_code", 80).putInt("selectedPeriodItem", 4)
                .putBoolean("key_notif_as_alarm", true).commit();
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:it.torvetro.blipblip"));

        // Robolectric routes no broadcast by its data, so the test delivers it as Android would.
        new BlipScheduleReceiver().onReceive(app, replaced);

        // After one delivery the stored version becomes 147, the period index moves from 4 to 5,
        // alarm mode is cleared and an install time is set.
        assertEquals(147, prefs.getInt("key_installed_version_code", 0));
        assertEquals(5, prefs.getInt("selectedPeriodItem", 0));
        assertFalse(ConfigStore.getBoolean(app, "alarm_mode"));
        assertTrue(ConfigStore.getLong(app, "inst") > 0);

        // Turning alarm mode back on and delivering the intent again shows the migration is
        // skipped once the version is current: neither value changes.
        ConfigStore.setBoolean(app, "alarm_mode", true);
        // Robolectric routes no broadcast by its data, so the test delivers it as Android would.
        new BlipScheduleReceiver().onReceive(app, replaced);
        assertEquals(5, prefs.getInt("selectedPeriodItem", 0));
        assertTrue(ConfigStore.getBoolean(app, "alarm_mode"));
    }

    @Test
    public void lowAndTrimmedMemorySchedulesARestartWhenTheOptionIsOn() {
        // With the option off, even a low-memory call must not schedule a restart.
        ConfigStore.setBoolean(app, "low_mem_restart", false);
        app.onLowMemory();
        assertNull(restartAlarm());

        ConfigStore.setBoolean(app, "low_mem_restart", true);
        // Trim level 5 schedules nothing, while level 15 schedules a restart 25 minutes ahead
        // (1,500,000 ms); the low-memory call after it replaces that with one 55 minutes ahead.
        app.onTrimMemory(5);
        assertNull(restartAlarm());
        app.onTrimMemory(15);
        assertEquals(25 * 60 * 1000, restartAlarm().triggerAtTime - System.currentTimeMillis(), 5000);
        app.onLowMemory();
        assertEquals(55 * 60 * 1000, restartAlarm().triggerAtTime - System.currentTimeMillis(), 5000);
    }
}
