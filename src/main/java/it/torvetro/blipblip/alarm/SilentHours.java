package it.torvetro.blipblip.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Calendar;

// this class helps understanding if we are at a silent hour given configuration and given moment
// it can be instantiated one time and checked many times for the same configuration
public class SilentHours
{
    boolean hoursEnabled;
    String [] fromParts;
    String [] toParts;
    long silentFrom;
    long silentTo;

    public SilentHours(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // silent hours
        hoursEnabled = ConfigStore.getBoolean(context, sharedPreferences,"qhours");

        // extract config information
        String hoursFrom = ConfigStore.getString(context, sharedPreferences,"hours_from");
        // The values are expected as "HH:mm"; a missing colon or a non-number makes setBounds
        // throw.
        fromParts = hoursFrom.split(":");
        String hoursTo = ConfigStore.getString(context, sharedPreferences,"hours_to");
        toParts = hoursTo.split(":");

        // save bounds in millis
        setBounds(Calendar.getInstance());
    }

    private void setBounds(Calendar from)
    {
        // bounds are stored as times of day on the epoch date
        Calendar fromCalendar = (Calendar) from.clone();
        // Bounds are compared as times of day on the epoch date in the local zone, so the date of
        // the checked moment has no effect.
        fromCalendar.setTimeInMillis(0);
        // Seconds and milliseconds stay from the epoch reset, so a bound falls exactly on its
        // minute.
        fromCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fromParts[0]));
        fromCalendar.set(Calendar.MINUTE, Integer.parseInt(fromParts[1]));

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTimeInMillis(0);
        toCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(toParts[0]));
        toCalendar.set(Calendar.MINUTE, Integer.parseInt(toParts[1]));

        silentFrom = fromCalendar.getTimeInMillis();
        silentTo = toCalendar.getTimeInMillis();
    }

    public boolean isSilentAt(Context context, long time)
    {
        return isSilentAt(context, time, false);
    }

    // determine if we are at a silent hour
    public boolean isSilentAt(Context context, long time, boolean logIt)
    {
        boolean result;

        // A quiet day silences the whole day, whether or not silent hours are enabled.
        if (BlipController.isQuietDayAt(context, time))
        {
            if (logIt)
                AppLogger.debug("QTC", "Today is silent day.");

            result = true;
        }
        // and quiet hours on ?
        else if (!hoursEnabled)
        {
            if (logIt)
                AppLogger.verbose("QTC", "Silent hours disabled.");
            result = false;
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            // keep only the time of day on the epoch date to compare with the bounds
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int millisecond = calendar.get(Calendar.MILLISECOND);
            // Seconds are not copied across, so 22:00:45 compares as 22:00 plus its milliseconds.
            calendar.setTimeInMillis(0);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.MILLISECOND, millisecond);
            long timeOfDay = calendar.getTimeInMillis();

            // With from <= to, the time is silent when from <= t < to. With from > to, the window
            // wraps past midnight and t is silent when t >= from or t < to. For example, with
            // 22:00 to 07:00, 23:30 and 06:00 are silent and 12:00 is not. Equal bounds mean never
            // silent.
            result = !(((timeOfDay < this.silentFrom && timeOfDay >= this.silentTo)
                            || this.silentFrom <= this.silentTo)
                    && (timeOfDay < this.silentFrom || timeOfDay >= this.silentTo || this.silentFrom > this.silentTo));

            if (logIt)
            {
                if (result)
                {
                    AppLogger.debug("QTC", "Time is silent time " + calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE));
                }
            }
        }

        return result;
    }
}
