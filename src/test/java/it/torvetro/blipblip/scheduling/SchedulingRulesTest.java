/*
 * Tests for ScheduleCalculator, which finds the next blip time after a start on an interval grid,
 * and for the flag, delay and counter rules in AlarmScheduler. Times come from the at helper, a
 * fixed Wednesday plus a day offset, with milliseconds cleared so results compare exactly. Quiet
 * hours, quiet days, the offset and ConfigStore values are set within each test before the
 * computation reads them.
 */
package it.torvetro.blipblip.scheduling;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.torvetro.blipblip.Device;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SchedulingRulesTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A time on Wednesday 14 January 2026, or days later. */
    private static Calendar at(int day, int hour, int minute, int second) {
        // clear() before set zeroes the milliseconds, so at(0, 10, 15, 0) lands exactly on the
        // quarter hour.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.JANUARY, 14 + day, hour, minute, second);
        return calendar;
    }

    private long next(Calendar from, int intervalMinutes) throws Exception {
        // Passes on any exception from getNextTime, which the search-limit test expects.
        return new ScheduleCalculator(app, from, intervalMinutes).getNextTime();
    }

    @Test
    public void ticksAlignToTheIntervalAndNeverFallOnTheStart() throws Exception {
        // Ticks sit on multiples of the interval from the hour: from 10:07:30 the next 15-minute
        // tick is 10:15 and the next hourly tick is 11:00, and a start already on a tick, such as
        // 10:15, moves on to 10:30.
        assertEquals(at(0, 10, 15, 0).getTimeInMillis(), next(at(0, 10, 7, 30), 15));
        assertEquals(at(0, 11, 0, 0).getTimeInMillis(), next(at(0, 10, 7, 30), 60));
        assertEquals(at(0, 10, 30, 0).getTimeInMillis(), next(at(0, 10, 15, 0), 15));
    }

    @Test
    public void offsetShiftsTheTicksBySecondsEitherWay() throws Exception {
        // The offset is in seconds: +30 moves the 5-minute tick after 10:07:30 from 10:10 to
        // 10:10:30, and -30 gives 10:09:30, which is still after the start.
        prefs.edit().putString("key_pref_time_offset", "30").commit();
        assertEquals(at(0, 10, 10, 30).getTimeInMillis(), next(at(0, 10, 7, 30), 5));
        prefs.edit().putString("key_pref_time_offset", "-30").commit();
        assertEquals(at(0, 10, 9, 30).getTimeInMillis(), next(at(0, 10, 7, 30), 5));
    }

    @Test
    public void quietHoursAndDaysAreSkipped() throws Exception {
        prefs.edit().putBoolean("key_quiet_hours", true).putString("key_quiet_time_start", "22:0")
                .putString("key_quiet_time_end", "7:0").commit();
        // From 21:50 the 22:00 tick is quiet, so the search jumps to 7:00 the next morning, when
        // the window ends; adding Thursday as a quiet day pushes the result to 7:00 on Friday.
        assertEquals(at(1, 7, 0, 0).getTimeInMillis(), next(at(0, 21, 50, 0), 15));

        // Thursday 15 is a quiet day too.
        prefs.edit().putStringSet("key_quiet_days", new HashSet<>(Arrays.asList("thu"))).commit();
        assertEquals(at(2, 7, 0, 0).getTimeInMillis(), next(at(0, 21, 50, 0), 15));
    }

    @Test
    public void aDozeTargetDaysAheadStillCountsTheNextDayFromToday() {
        Device.prepare();
        // Even when the requested time is three days ahead, the stored next_notif_day stays at
        // most 1.
        AlarmScheduler.scheduleAlarm(app, 1, System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L, true);
        assertTrue(ConfigStore.getInt(app, "next_notif_day") <= 1);
    }

    @Test(expected = ScheduleCalculator.SearchLimitException.class)
    public void aWeekWithNoTimeLeftEndsTheSearch() throws Exception {
        // With every day quiet no time is left in a week, so the search stops with
        // SearchLimitException.
        prefs.edit().putStringSet("key_quiet_days", new HashSet<>(Arrays.asList(
                "sun", "mon", "tue", "wed", "thu", "fri", "sat"))).commit();
        next(at(0, 10, 0, 0), 1);
    }

    @Test
    public void actionFlagsFollowTheAlarmStatus() {
        long now = System.currentTimeMillis();
        // Each alarm status maps to a flag set: 4 stays 4, 0 and 3 give 1|8, 1 gives 32|1|8 and 2
        // gives 8; with ignore_delayed on, status 1 gives 16 in place of 1.
        assertEquals(4, AlarmScheduler.computeActionFlags(4, now));
        assertEquals(1 | 8, AlarmScheduler.computeActionFlags(0, now));
        assertEquals(32 | 1 | 8, AlarmScheduler.computeActionFlags(1, now));
        assertEquals(1 | 8, AlarmScheduler.computeActionFlags(3, now));
        assertEquals(8, AlarmScheduler.computeActionFlags(2, now));

        ConfigStore.setBoolean(app, "ignore_delayed", true);
        assertEquals(32 | 16 | 8, AlarmScheduler.computeActionFlags(1, now));

        // A max delay longer than the wait to the next tick makes the request wait (4).
        ConfigStore.setInt(app, "max_delay", 2 * 60 * 60 * 1000);
        assertEquals(1 | 4, AlarmScheduler.computeActionFlags(0, now));
        // With prevent_delay off, 8 comes back even though the max delay is long.
        ConfigStore.setBoolean(app, "prevent_delay", false);
        assertEquals(1 | 8, AlarmScheduler.computeActionFlags(0, now));

        // With every day quiet, status 0 gives only 1.
        prefs.edit().putStringSet("key_quiet_days", new HashSet<>(Arrays.asList(
                "sun", "mon", "tue", "wed", "thu", "fri", "sat"))).commit();
        assertEquals(1, AlarmScheduler.computeActionFlags(0, now));
    }

    @Test
    public void observedDelaysRaiseTheMaxDelayUpToTenMinutesAndLowerItSlowly() {
        // The first observed delay sets both max_obs_delay and max_delay to it; with false as the
        // last argument, max_delay_am stays 0.
        AlarmScheduler.recordObservedDelay(app, 5000, false);
        assertEquals(5000, ConfigStore.getInt(app, "max_obs_delay"));
        assertEquals(5000, ConfigStore.getInt(app, "max_delay"));
        assertEquals(0, ConfigStore.getInt(app, "max_delay_am"));

        // A 20-minute delay is recorded in full as the observed maximum, but max_delay is capped
        // at 10 minutes (600,000 ms).
        AlarmScheduler.recordObservedDelay(app, 20 * 60 * 1000, false);
        assertEquals(20 * 60 * 1000, ConfigStore.getInt(app, "max_obs_delay"));
        assertEquals(10 * 60 * 1000, ConfigStore.getInt(app, "max_delay"));

        // A zero delay lowers max_delay by one second, from 600,000 to 599,000; with aggr_delay
        // on, another zero leaves it unchanged.
        AlarmScheduler.recordObservedDelay(app, 0, false);
        assertEquals(10 * 60 * 1000 - 1000, ConfigStore.getInt(app, "max_delay"));
        ConfigStore.setBoolean(app, "aggr_delay", true);
        AlarmScheduler.recordObservedDelay(app, 0, false);
        assertEquals(10 * 60 * 1000 - 1000, ConfigStore.getInt(app, "max_delay"));
    }

    @Test
    public void aggressiveCounterCountsDownOnlyUnpluggedWithTheScreenOff() {
        // The two intents differ only in their last flag: with it true the counter stays at 12,
        // and with it false the counter drops to 11 while aggr_sched_am stays at 12.
        Intent pluggedIn = AlarmScheduler.buildIntent(app, 0, 0, 0, false, false, true, false, true);
        AlarmScheduler.decrementAggressiveCounter(app, pluggedIn);
        assertEquals(12, ConfigStore.getInt(app, "aggr_sched"));

        Intent idle = AlarmScheduler.buildIntent(app, 0, 0, 0, false, false, true, false, false);
        AlarmScheduler.decrementAggressiveCounter(app, idle);
        assertEquals(11, ConfigStore.getInt(app, "aggr_sched"));
        assertEquals(12, ConfigStore.getInt(app, "aggr_sched_am"));

        // At 0 the counter does not go below zero.
        ConfigStore.setInt(app, "aggr_sched", 0);
        AlarmScheduler.decrementAggressiveCounter(app, idle);
        assertEquals(0, ConfigStore.getInt(app, "aggr_sched"));
    }
}
