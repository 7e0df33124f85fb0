package it.torvetro.blipblip.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.BlipActionReceiver;
import it.torvetro.blipblip.BlipApplication;
import it.torvetro.blipblip.Period;
import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.DayLabels;
import it.torvetro.blipblip.log.MemoryStats;
import it.torvetro.blipblip.log.PowerState;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Calendar;

// schedules the alarm for the next run and reads the extras of its intents
public class AlarmScheduler {

    public static void recordLateness(Context context, long nextTime) {
        RestartScheduler.markScheduled(context, nextTime);
    }

    /**
     * Stamps the scheduling time as now, with no early offset and no mode flags except alarm mode.
     */
    public static Intent createTimedIntent(Context context, long nextM) {
        boolean withAlarmMode = isAlarmMode(context);
        return buildIntent(
                context,
                Calendar.getInstance().getTimeInMillis(),
                nextM,
                0,
                false,
                withAlarmMode,
                false,
                false,
                false
        );
    }

    /**
     * Extras-free intent used only to match or cancel the pending alarm. PendingIntent matching
     * ignores extras.
     */
    private static Intent createDefaultIntent(Context context) {
        return buildIntent(context, 0, 0, 0, false, false, false, false, false);
    }

    static public Intent buildIntent(Context context, long lastM, long nextM, long delayM,
                                     boolean dozing, boolean withAlarmMode, boolean aggressive,
                                     boolean screen, boolean charging) {
        Intent intent = new Intent(context, BlipActionReceiver.class);
        intent.putExtra("schedulingTime", lastM);  // lastM can be 0 (for default)
        intent.putExtra("dozing", dozing);
        intent.putExtra("withAlarmMode", withAlarmMode);
        intent.putExtra("aggressive", aggressive);
        intent.putExtra("screen", screen);
        intent.putExtra("charging", charging);
        // The target time is added only when positive, so readers get 0 when it is absent.
        if (nextM > 0L) {
            intent.putExtra("timeMillis", nextM);
        }
        // Stored only when nonzero. Negative values mean the alarm was set before the target time.
        if (delayM != 0) {
            intent.putExtra("earlyMillis", delayM);
        }
        // deliver the broadcast with foreground priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        intent.setAction("action_play");
        return intent;
    }

    public static PendingIntent buildPendingIntent(Context context, long lastM, long nextM,
                                                   long delayM, boolean dozing,
                                                   boolean withAlarmMode, boolean aggressive,
                                                   boolean screen, boolean charging) {
        final Intent intent = buildIntent(context, lastM, nextM, delayM, dozing,
                withAlarmMode, aggressive, screen, charging);
        return getBroadcastPendingIntent(context, intent);
    }

    static public PendingIntent getDefaultPendingIntent(Context context) {
        return getBroadcastPendingIntent(context, createDefaultIntent(context));
    }

    /**
     * A fixed request code plus FLAG_UPDATE_CURRENT means there is one alarm PendingIntent. Each
     * schedule replaces the extras of the previous one.
     */
    private static PendingIntent getBroadcastPendingIntent(Context context, Intent intent) {
        return PendingIntent.getBroadcast(
                context,
                1,  // request code
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);  // flags
    }

    public static long getNextDelay(Context context) throws ScheduleCalculator.SearchLimitException {
        return delayFrom(context, 0L);
    }

    /** Return delay (in millis) from now to next run. */
    private static long delayFrom(Context context, long nowMs)
            throws ScheduleCalculator.SearchLimitException {
        Calendar calendar = Calendar.getInstance();
        // A nowMs of 0 means use the current time.
        if (nowMs != 0) {
            calendar.setTimeInMillis(nowMs);
        }
        long nextRun = computeDelayAt(context, calendar);
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // Measured against a fresh now, not the calendar passed in, so the result is the wait from
        // this moment.
        return nextRun - nowTime;
    }

    public static long computeDelayAt(Context context, Calendar calendar)
            throws ScheduleCalculator.SearchLimitException {
        // Uses the three-argument constructor, so quiet hours are always checked here.
        return new ScheduleCalculator(
                context,
                calendar,
                Period.getSelected(context).getMinutes()
        ).getNextTime();
    }

    public static void cancelAlarm(Context context) {
        // cancel existing alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // clear the recorded scheduling time
        RestartScheduler.clearScheduled(context);
        // Cancelling matches on the default intent, which works because extras are not compared.
        try {
            alarmManager.cancel(getDefaultPendingIntent(context));
            AppLogger.debug("SM", "AlarmManager update was canceled. ");
        } catch (Exception e) {
            AppLogger.error("SM", "AlarmManager update was not canceled. " + e.toString());
        }
    }

    public static boolean isAlarmMode(Context context) {
        if (ConfigStore.getBoolean(context, "alarm_mode")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return true;
            }
        }
        return false;
    }

    public static void scheduleAlarm(Context context, long delayMinutes,
                                     long targetM, boolean checkQuiet) {
        Calendar nowCalendar = Calendar.getInstance();
        Calendar nextCalendar = Calendar.getInstance();
        final long bootM = nextCalendar.getTimeInMillis();
        // A target is honoured only if it lies in the future. Otherwise scheduling starts from
        // now.
        if (targetM != 0 && targetM > nextCalendar.getTimeInMillis()) {
            nextCalendar.setTimeInMillis(targetM);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long nextM = -1;
        String nextTime = "";
        int nextDay = -1;
        try {
            ScheduleCalculator calculator = new ScheduleCalculator(
                    context, checkQuiet ? nowCalendar : nextCalendar, delayMinutes);
            calculator.getDelay();
            nextM = calculator.getNextTime();
            nextTime = DayLabels.formatTime(context, nextM, true);
            Calendar t = Calendar.getInstance();
            recordLateness(context, t.getTimeInMillis());
            t.setTimeInMillis(nextM);
            nextDay = DayLabels.daysBetween(nowCalendar, t);
        } catch (ScheduleCalculator.SearchLimitException ignored) {
            // A failed search leaves nextDay at -1. Because of that, no alarm is set below.
            recordLateness(context, 0);
        }
        ConfigStore.setString(context, sp, "next_notif_time", nextTime);
        ConfigStore.setInt(context, sp, "next_notif_day", nextDay);
        // nextDay is negative only when the search failed.
        if (nextDay < 0) {
            AppLogger.warn("SM", "Conflicting settings do not allow to schedule alarm.");
        } else {
            // schedule exact alarm
            long fireM = nextM;
            long earlyMillis = 0;
            long nextDelayMs = nextM - bootM;
            boolean withAlarmMode = isAlarmMode(context);
            boolean aggressive = false;
            if (checkQuiet) {
                // fire shortly after now
                fireM = bootM + 10_000;
                earlyMillis = fireM - nextM;
            } else if (ConfigStore.getBoolean(context, "prevent_delay")) {
                aggressive = shouldUseMaxDelay(context, withAlarmMode);
                // Moves the alarm earlier by the stored or boosted max delay to absorb observed
                // lateness.
                fireM = applyDelayOffset(context, nextM, nextDelayMs, withAlarmMode, aggressive);
                earlyMillis = fireM - nextM;
            }
            // never schedule later than the computed time
            if (earlyMillis > 0) {
                fireM = nextM;
                earlyMillis = 0;
            }
            String earlyString = "";
            if (earlyMillis != 0) {
                earlyString = earlyMillis / 1000.0 + "s";
            }
            String delayString = "";
            if (nextM != 0) {
                // For an early alarm this is the real wait until firing, since earlyMillis is then
                // negative.
                delayString = (nextDelayMs + earlyMillis) / 1000.0 + "s";
            }
            boolean charging = PowerState.isPluggedIn(context);
            boolean aggrScreen = PowerState.isScreenOn(context);
            String details = " interval " + delayMinutes + " min";
            details += " next in " + nextDelayMs / 1000.0f + "s delay " + delayString;
            details += " (" + earlyString + ") at " + nextTime;
            details += " (con:" + charging + " scr:" + aggrScreen + ")";
            details += " mem " + new MemoryStats.MemorySnapshot(context);
            String info;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Receivers read this intent through the getters below. Its timeMillis is the tick,
            // not the actual fire time fireM.
            PendingIntent pendingIntent = buildPendingIntent(
                    context,
                    nowCalendar.getTimeInMillis(),
                    nextM, earlyMillis,
                    checkQuiet,  // intent dozing
                    withAlarmMode,
                    aggressive,
                    aggrScreen,
                    charging
            );
            // setAlarmClock is used only in alarm mode on Lollipop and later.
            if (withAlarmMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // lollipop
                info = "Scheduling setAlarmClock()";
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(fireM, pendingIntent), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean useIdle = ConfigStore.getBoolean(context, sp, "allow_while_idle");
                // The while-idle variant is used only on M or later and when the setting allows
                // it.
                if (useIdle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    info = "Scheduling setExactAndAllowWhileIdle()";
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireM, pendingIntent);
                } else {
                    info = "Scheduling setExact()";
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireM, pendingIntent);
                }
            } else {
                info = "Scheduling set()";
                alarmManager.set(AlarmManager.RTC_WAKEUP, fireM, pendingIntent);
            }
            if (checkQuiet) {
                AppLogger.verbose("SM", info + details);
            } else {
                AppLogger.debug("SM", info + details);
            }
        }
    }

    /**
     * Sets the maximum delay in milliseconds from the maximum observed delay,
     * capped at ten minutes.
     */
    public static void updateMaxDelay(Context context, boolean withAlarmMode) {
        // Ten minutes is the upper bound for any stored max delay.
        final int maxAllowedMillis = 10 * 60 * 1000;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int obsMaxDelayMs = ConfigStore.getInt(
                context, sp, ConfigStore.toAlarmKey("max_obs_delay", withAlarmMode));
        // A negative stored value is treated as 0.
        obsMaxDelayMs = Math.max(0, obsMaxDelayMs);
        int proposedMaxDelayMs = obsMaxDelayMs;
        if (proposedMaxDelayMs >= maxAllowedMillis) {
            AppLogger.warn("SM", "Maximum allowed delay reached");
            proposedMaxDelayMs = maxAllowedMillis;
        }
        AppLogger.debug("SM", "New max set to " + proposedMaxDelayMs);
        String key = ConfigStore.toAlarmKey("max_delay", withAlarmMode);
        ConfigStore.setInt(context, sp, key, proposedMaxDelayMs);
    }

    // records an observed delay and adjusts the stored maximum delay
    public static void recordObservedDelay(Context context, long delayMillis, boolean withAlarmMode) {
        // Delays of 10 min or more are capped to 10 min before they are stored as the max.
        final int maxAllowedMillis = 10 * 60 * 1000;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String maxDelayKey = ConfigStore.toAlarmKey("max_delay", withAlarmMode);
        String obsMaxDelayKey = ConfigStore.toAlarmKey("max_obs_delay", withAlarmMode);
        int maxMillis = ConfigStore.getInt(context, sp, maxDelayKey);
        // The observed maximum is only ever raised here, and it is stored uncapped.
        if (delayMillis > ConfigStore.getInt(context, sp, obsMaxDelayKey)) {
            AppLogger.info("SM", "New max observed delay " + delayMillis);
            ConfigStore.setInt(context, sp, obsMaxDelayKey, (int) delayMillis);
        }
        // A larger delay raises the max at once, capped to 10 minutes.
        if (delayMillis > maxMillis) {
            if (delayMillis >= maxAllowedMillis) {
                AppLogger.warn("SM", "Maximum allowed delay reached");
                delayMillis = maxAllowedMillis;
            }
            if (delayMillis < 15 * 60 * 1000) {
                maxMillis = (int) delayMillis;
                ConfigStore.setInt(context, sp, maxDelayKey, maxMillis);
            }
        } else if (delayMillis < (maxMillis - 1_000)) {
            maxMillis = maxMillis - 1_000;  // decrease by this much
            maxMillis = Math.max(0, maxMillis);
            // With aggr_delay on, the max is never decreased here.
            if (!ConfigStore.getBoolean(context, "aggr_delay")) {
                ConfigStore.setInt(context, sp, maxDelayKey, maxMillis);
            }
        }
    }

    /**
     * True only when aggr_delay is on and the aggr_sched counter for this mode is still positive.
     */
    private static boolean shouldUseMaxDelay(Context context, boolean withAlarmMode) {
        if (ConfigStore.getBoolean(context, "aggr_delay")) {
            String aggrSchedKey = ConfigStore.toAlarmKey("aggr_sched", withAlarmMode);
            int value = ConfigStore.getInt(context, aggrSchedKey);
            if (value > 0) {
                AppLogger.debug("SM", "Using max delay " + value);
                return true;
            } else {
                AppLogger.verbose("SM", "Not using max delay");
            }
        }
        return false;
    }

    private static long applyDelayOffset(Context context, long nextTime,
                      long delayMs, boolean withAlarmMode, boolean aggressive) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String maxDelayKey = ConfigStore.toAlarmKey("max_delay", withAlarmMode);
        int maxDelayMs = ConfigStore.getInt(context, sp, maxDelayKey);
        if (aggressive) {
            maxDelayMs = getMaxDelayOrDefault(context, withAlarmMode);
            return nextTime - maxDelayMs;
        } else {
            return nextTime - maxDelayMs;
        }
    }

    /**
     * When boosted, the max delay is at least 10 minutes.
     */
    private static int getMaxDelayOrDefault(Context context, boolean withAlarmMode) {
        int maxDelayMs = ConfigStore.getInt(context, ConfigStore.toAlarmKey("max_delay", withAlarmMode));
        // at least 10 minutes
        return Math.max(maxDelayMs, 10 * 60 * 1000);
    }

    // decrease the aggressive scheduling counter unless charging or screen on
    public static void decrementAggressiveCounter(Context context, Intent intent) {
        if (isAggressive(intent)) {
            boolean charging = isCharging(intent);
            boolean screen = isScreenOn(intent);
            // The counter decreases only on alarms that were scheduled aggressively while
            // unplugged with the screen off. It stops at 0.
            if (!charging && !screen) {
                String aggrSchedKey = ConfigStore.toAlarmKey("aggr_sched", isWithAlarmMode(intent));
                int counter = ConfigStore.getInt(context, aggrSchedKey);
                if (counter > 0) {
                    counter--;
                    ConfigStore.setInt(context, aggrSchedKey, counter);
                }
            } else {
                AppLogger.debug("SM", "Not decreasing counter (con:" + charging + " scr:" + screen + ")");
            }
        }
    }

    /**
     * For a 12:00 target set 10 s early (early -10000) and received at 11:59:52, the delay is
     * -8000 and the result is 2000 ms.
     */
    public static long getActualDelay(Intent intent) {
        long early = getEarlyMillis(intent);
        return getDelayMillis(intent) - early;
    }

    public static boolean isDozing(Intent intent) {
        return intent.getBooleanExtra("dozing", false);
    }

    public static boolean isWithAlarmMode(Intent intent) {
        return intent.getBooleanExtra("withAlarmMode", false);
    }

    public static boolean isAggressive(Intent intent) {
        // aggressive scheduling (select max delay)
        return intent.getBooleanExtra("aggressive", false);
    }

    public static boolean isScreenOn(Intent intent) {
        return intent.getBooleanExtra("screen", false);
    }

    public static boolean isCharging(Intent intent) {
        return intent.getBooleanExtra("charging", false);
    }

    public static long getSchedulingTime(Intent intent) {
        return intent.getLongExtra("schedulingTime", 0);
    }

    /**
     * Returns 0 when no scheduling time was stored. The int cast limits the result to about 24
     * days.
     */
    public static int getElapsedSinceScheduling(Intent intent) {
        final long schedulingMillis = intent.getLongExtra("schedulingTime", 0);
        if (schedulingMillis == 0) {
            return 0;
        }
        return (int) (Calendar.getInstance().getTimeInMillis() - schedulingMillis);
    }

    /** Millis since target time (not scheduling). */
    public static long getDelayMillis(Intent intent) {
        // Returns 0 when the intent carries no target time.
        long ret = getTargetTimeMillis(intent);
        if (ret > 0) {
            return Calendar.getInstance().getTimeInMillis() - ret;
        }
        return 0;
    }

    /** Seconds since target time (not scheduling). */
    static public float getDelaySeconds(Intent intent) {
        return getDelayMillis(intent) / 1000f;
    }

    public static long getTargetTimeMillis(Intent intent) {
        return intent.getLongExtra("timeMillis", 0);
    }

    /** Milliseconds by which the alarm was scheduled relative to the target time. */
    static public long getEarlyMillis(Intent intent) {
        return intent.getLongExtra("earlyMillis", 0);
    }

    // 1 if the default alarm intent is pending, 0 otherwise
    public static long countPendingAlarms(Context context) {
        // FLAG_NO_CREATE only looks up the alarm and never creates it, so checking has no side
        // effect.
        return PendingIntent.getBroadcast(context, 1, createDefaultIntent(context),
                PendingIntent.FLAG_NO_CREATE) != null ? 1L : 0L;
    }

    public static int getNextAction(int filter) {
        return computeActionFlags(filter, Calendar.getInstance().getTimeInMillis());
    }

    public static int computeActionFlags(int filter, long nowStampMillis) {
        int nextFlags = 4;
        Context context = BlipApplication.getAppContext();
        boolean withAlarmMode = isAlarmMode(context);
        // A filter of 4 returns 4 without checking the schedule.
        if (filter != 4) {
            if (filter == 0) {
                nextFlags = 1;
            } else if (filter == 3 || filter == 1) {
                int bootFlags = 0;
                if (filter == 1) {
                    bootFlags = 32;
                }
                if (ConfigStore.getBoolean(BlipApplication.getAppContext(), "ignore_delayed")) {
                    nextFlags = bootFlags | 16;
                } else {
                    nextFlags = bootFlags | 1;
                }
            } else {
                nextFlags = 0;
            }
            // check if action is due
            long nextDelayMillis;
            try {
                nextDelayMillis = AlarmScheduler.getNextDelay(context);
            } catch (ScheduleCalculator.SearchLimitException ignored) {
                // not found
                AppLogger.info("SM", "No action, since non-quiet schedule not found");
                // When no non-quiet tick exists, only the base flags are returned.
                return nextFlags;
            }
            int maxDelayMillis = ConfigStore.getInt(
                    context,
                    ConfigStore.toAlarmKey("max_delay", withAlarmMode)
            );
            AppLogger.verbose("SM", "getNextAction maxDelay " + maxDelayMillis +
                    " nextScheduleDelay " + nextDelayMillis);
            // The next delay comes from a future tick, so a negative value stops with an
            // exception.
            if (nextDelayMillis < 0) {
                throw new RuntimeException("delay cannot be negative");
            }
            boolean preventDelay = ConfigStore.getBoolean(context, "prevent_delay");
            boolean aggressive = ConfigStore.getBoolean(context, "aggr_delay");
            if (preventDelay && aggressive) {
                if (ConfigStore.getInt(context, ConfigStore.toAlarmKey("aggr_sched", withAlarmMode)) > 0) {
                    AppLogger.verbose("SM", "getNextAction increasing maxDelay to max");
                    // While the aggressive counter is positive, the window is widened to at least
                    // 10 minutes.
                    maxDelayMillis = getMaxDelayOrDefault(context, withAlarmMode);
                }
            }
            int flags;
            // Without prevent_delay this is always true, so flag 8 is set. With it, flag 8 is set
            // only when the next tick is at least the max delay away; otherwise flag 4 is set.
            if ((preventDelay ? maxDelayMillis : 0) <= nextDelayMillis) {
                flags = 8;
            } else {
                flags = 4;
            }
            nextFlags |= flags;
        }
        return nextFlags;
    }

    public static void resetAccuracyParameters(Context c)
    {
        AppLogger.debug("SM", "Resetting accuracy parameters");
        // Both plain and "_am" keys are reset so the two alarm modes start over.
        ConfigStore.setInt(c, "max_obs_delay", 0);  // reset max observed delay
        ConfigStore.setInt(c, "max_obs_delay_am", 0);  // reset max observed delay
        ConfigStore.setInt(c, "max_obs_dozing", 0);  // reset max observed dozing
        ConfigStore.setInt(c, "max_obs_dozing_am", 0);  // reset max observed dozing
        // Runs after the observed values are zeroed, so each mode's max delay becomes 0.
        updateMaxDelay(c, false);
        updateMaxDelay(c, true);
        // reset lateness flags
        ConfigStore.setBoolean(c, "late_occurred", false);
        ConfigStore.setBoolean(c, "late_notif", false);
        // aggressive counter reset
        ConfigStore.setInt(c, "aggr_sched", 12);
        ConfigStore.setInt(c, "aggr_sched_am", 12);
    }

    public static void recordDozing(Intent intent, int flags) {
        String obsDozingKey = ConfigStore.toAlarmKey("max_obs_dozing",
                AlarmScheduler.isWithAlarmMode(intent));
        if (AlarmScheduler.isDozing(intent)) {
            // Dozing time is the time from scheduling to receipt. It is recorded only if the value
            // is under 10 minutes.
            final int dozingMs = getElapsedSinceScheduling(intent);
            if (dozingMs > ConfigStore.getInt(BlipApplication.getAppContext(), obsDozingKey)) {
                if (dozingMs < 600000) {
                    ConfigStore.setInt(BlipApplication.getAppContext(), obsDozingKey, dozingMs);
                    AppLogger.debug("SM", "New max observed dozing " +
                            dozingMs);
                } else {
                    AppLogger.warn("SM", "Dozing longer than allowed delay.");
                }
            }
        }
        // record the observed delay
        long actualDelay = getActualDelay(intent);
        // Recorded for every intent, whether or not it was dozing.
        recordObservedDelay(BlipApplication.getAppContext(), actualDelay,
                AlarmScheduler.isWithAlarmMode(intent));
    }

    static public boolean hasFlag(int actionFlags, int flag) {
        return (actionFlags & flag) != 0;
    }


    /**
     * True when any of flags 8, 2 or 4 is set.
     */
    static public boolean isActionDue(int actionFlags) {

        return ((actionFlags & 8) != 0) ||
                ((actionFlags & 2) != 0) ||
                ((actionFlags & 4) != 0);
    }
}
