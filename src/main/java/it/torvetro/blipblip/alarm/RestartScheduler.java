/*
 * Keeps restart bookkeeping in default shared preferences and schedules restart broadcasts to
 * BlipScheduleReceiver with AlarmManager. Callers record when an alarm was scheduled and when the
 * app was last alive. wasKilled later compares these with the current schedule state, a persisted
 * shutdown timestamp and an in-process shutdown flag to decide whether the process ended without a
 * normal shutdown. scheduleRestart stamps the intent with its time, delay and reason so that
 * logRestart can report how late the restart arrived.
 */
package it.torvetro.blipblip.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.BlipScheduleReceiver;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RestartScheduler
{
    /**
     * Set only by markShutdown and never reset, so it lasts for the life of the process; a new
     * process starts with false.
     */
    private static boolean shuttingDown = false;

    public static void markScheduled(Context context, long when)
    {
        putLastScheduled(context, when);
    }

    public static void markAlive(Context context, long when, boolean now)
    {
        putLastAlive(context, when, now);
    }

    public static void clearScheduled(Context context)
    {
        // Zero is the value wasKilled reads as nothing having been scheduled before.
        putLastScheduled(context, 0);
    }

    public static void recordShutdown(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Persisted so that the next wasKilled call, even in a later process, can tell a normal
        // shutdown from a kill.
        prefs.edit().putLong( "shutdown_timestamp", Calendar.getInstance().getTimeInMillis()).apply();
    }

    // return true if the app is considered killed by the operating system
    public static boolean wasKilled(Context context, long lastUpdate)
    {
        long lastScheduled = getLastScheduled(context);
        long lastAlive = getLastAlive(context);
        // A positive lastUpdate means something is scheduled now, which on its own rules out a
        // kill.
        boolean isScheduled = lastUpdate > 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long shutdownTimeStamp = prefs.getLong("shutdown_timestamp", 0);

        // killed if not scheduled now, something was scheduled before and no shutdown is in progress
        boolean killed = !isScheduled && lastScheduled != 0 && !shuttingDown;

        // not kill if normal shutdown
        if (shutdownTimeStamp > 0)
        {
            killed = false;

            // Reset so that one recorded shutdown excuses only one check; a later kill is reported
            // again.
            prefs.edit().putLong("shutdown_timestamp", 0).apply();
        }

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US );

        if (!killed)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastScheduled);

            AppLogger.debug("HM", "App was not killed isScheduled " + lastUpdate + " lastSchedule " + format.format(calendar.getTime()));
        }
        else
        {
            Calendar aliveCal = Calendar.getInstance();
            aliveCal.setTimeInMillis(lastAlive);
            Calendar nowCal = Calendar.getInstance();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastScheduled);

            AppLogger.warn("HM", "App was killed between " + lastUpdate + " " + format.format(aliveCal.getTime()) + " and now (" + format.format(nowCal.getTime()) + ") scheduled " + format.format(calendar.getTime()));
        }

        return killed;
    }

    public static long getLastScheduled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long lastSchedule = prefs.getLong(context.getString(R.string.key_last_alarm_scheduled_time), 0);

        return lastSchedule;
    }

    private static void putLastScheduled(Context context, long when)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(context.getString(R.string.key_last_alarm_scheduled_time), when);
        edit.apply();
    }

    private static long getLastAlive(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getLong(context.getString(R.string.key_last_known_alive_time), 0);
    }

    @SuppressLint("CommitPrefEdits")
    private static void putLastAlive(Context context, long when, boolean now)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(context.getString(R.string.key_last_known_alive_time), when);

        // apply doesn't commit immediately
        if (now)
        {
            // commit writes synchronously before returning, so the alive time is stored even if
            // the process ends right after; apply only queues the disk write.
            edit.commit();
        }
        else
        {
            edit.apply();
        }
    }

    // schedule a restart in 12 hours
    public static String scheduleNormalRestart(Context context)
    {
        // 12 hours is 43,200,000 ms; the product fits in an int before it is widened to long.
        return scheduleRestart(context, "normal", 12 * 60 * 60 * 1000);
    }

    // used whenever you want to restart
    public static String scheduleRestart(Context context, String reason, long delay)
    {
        Intent intent = new Intent(context, BlipScheduleReceiver.class);
        intent.setAction("it.torvetro.intent.action.RESTART");
        long time = System.currentTimeMillis();
        intent.putExtra("schedule_time", time);
        intent.putExtra("schedule_delay", delay);
        intent.putExtra("schedule_reason", reason);

        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The fixed request code 201 with FLAG_UPDATE_CURRENT reuses one pending intent and
        // updates its extras, and AlarmManager.set with the same pending intent replaces the
        // earlier alarm, so only the latest restart stays scheduled.
        PendingIntent pendingIntentRestart = PendingIntent.getBroadcast(context, 201, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        time = time + delay;
        // RTC uses wall-clock time and does not wake the device, so the restart can fire later
        // than the requested time.
        alarmManager.set(AlarmManager.RTC, time, pendingIntentRestart);
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(time);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US);
        String msg = "Restart scheduled in " + formatDuration(delay) + " " + format.format(alarmTime.getTime());

        return msg;
    }

    public static void logRestart(Intent intent)
    {
        long scheduledTime = intent.getLongExtra("schedule_time", 0);
        long delay = intent.getLongExtra("schedule_delay", 0);
        String reason = intent.getStringExtra("schedule_reason");
        // Elapsed time is measured from when the restart was scheduled, so it includes the delay;
        // the delay itself is printed in seconds, for example 43200000 ms shows as 43200.0.
        AppLogger.info("HM", "Successful " + reason + " restart after " + formatDuration(System.currentTimeMillis() - scheduledTime) + " (" + ((double) delay) / 1000 + ")");
    }

    /**
     * Adds hour and minute parts only when they are non-zero, and seconds with a fraction:
     * 3,725,500 ms gives 1 hour, 2 minutes and 5.5 seconds, that is "1h2m5.5s"; zero gives an
     * empty string.
     */
    private static String formatDuration(long time)
    {
        String result = "";

        long milli = time % 1000;
        long sec = time / 1000;
        long min = sec / 60;
        long hour = min / 60;
        sec = sec % 60;
        min = min % 60;

        if (hour > 0)
            result = result + hour + "h";

        if (min > 0)
            result = result + min + "m";

        if (sec > 0 || milli > 0)
            result = result + (sec * 1000 + milli) / 1000.0  + "s";

        return result;
    }

    public static void markShutdown()
    {
        shuttingDown = true;
    }
}
