/*
 * Unit tests for SilentHours, which decides whether a moment falls in the quiet window or on a
 * quiet day, and for RestartScheduler's kill check. Each test writes the quiet settings into the
 * default shared preferences and then builds a new SilentHours. The checks run against fixed times
 * on a Wednesday, produced by the at helper.
 */
package it.torvetro.blipblip.alarm;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Wednesday 14 January 2026. */
    private static long at(int hour, int minute) {
        // clear() zeroes the seconds and milliseconds, so the times compare exactly at minute
        // boundaries such as 9:00.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.JANUARY, 14, hour, minute);
        return calendar.getTimeInMillis();
    }

    private SilentHours quiet(String from, String to) {
        // Writes the on flag and both bounds in one commit, then builds the SilentHours from them.
        prefs.edit().putBoolean("key_quiet_hours", true).putString("key_quiet_time_start", from)
                .putString("key_quiet_time_end", to).commit();
        return new SilentHours(app);
    }

    @Test
    public void plainWindowIsSilentFromItsStartUntilItsEnd() {
        // The start is inclusive and the end exclusive: 9:00 and 16:59 are silent, while 8:59 and
        // 17:00 are not.
        SilentHours hours = quiet("9:0", "17:0");
        assertFalse(hours.isSilentAt(app, at(8, 59)));
        assertTrue(hours.isSilentAt(app, at(9, 0)));
        assertTrue(hours.isSilentAt(app, at(16, 59)));
        assertFalse(hours.isSilentAt(app, at(17, 0)));
    }

    @Test
    public void windowWrapsPastMidnight() {
        // When the start is later than the end, the window spans midnight: 22:00 to 7:00 covers
        // 23:30 and 6:00 but not noon or 7:00.
        SilentHours hours = quiet("22:0", "7:0");
        assertTrue(hours.isSilentAt(app, at(23, 30)));
        assertTrue(hours.isSilentAt(app, at(6, 0)));
        assertFalse(hours.isSilentAt(app, at(12, 0)));
        assertFalse(hours.isSilentAt(app, at(7, 0)));
        assertTrue(hours.isSilentAt(app, at(22, 0)));
    }

    @Test
    public void equalBoundsAndDisabledHoursAreNeverSilent() {
        // Equal bounds give an empty window, not a full day.
        assertFalse(quiet("8:0", "8:0").isSilentAt(app, at(8, 0)));
        prefs.edit().putBoolean("key_quiet_hours", false).commit();
        assertFalse(new SilentHours(app).isSilentAt(app, at(12, 0)));
    }

    @Test
    public void aQuietDayIsSilentAllDayEvenWithHoursOff() {
        // Only a quiet day is set and quiet hours are left off; the test times fall on that
        // Wednesday, and adding 24 hours reaches Thursday, which is not silent.
        prefs.edit().putStringSet("key_quiet_days", new HashSet<>(Arrays.asList("wed"))).commit();
        SilentHours hours = new SilentHours(app);
        assertTrue(hours.isSilentAt(app, at(0, 0)));
        assertTrue(hours.isSilentAt(app, at(23, 59)));
        assertFalse(hours.isSilentAt(app, at(0, 0) + 24 * 60 * 60 * 1000));
    }

    @Test
    public void killedOnlyWhenAScheduledAlarmIsGoneWithoutAShutdown() {
        assertFalse(RestartScheduler.wasKilled(app, 0));

        // After a schedule is marked, wasKilled with 1 gives false and with 0 gives true; a
        // recorded shutdown turns the next check false, and the check after that is true again.
        RestartScheduler.markScheduled(app, System.currentTimeMillis());
        assertFalse(RestartScheduler.wasKilled(app, 1));
        assertTrue(RestartScheduler.wasKilled(app, 0));

        RestartScheduler.recordShutdown(app);
        assertFalse(RestartScheduler.wasKilled(app, 0));
        // The shutdown counts once.
        assertTrue(RestartScheduler.wasKilled(app, 0));
    }
}
