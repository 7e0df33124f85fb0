package it.torvetro.blipblip.scheduling;

import android.content.Context;

import it.torvetro.blipblip.alarm.SilentHours;
import it.torvetro.blipblip.log.DayLabels;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Calendar;
import java.util.Random;

/**
 * Calculate time to next tick, given a calendar representing now, and the intervalMinutes.
 * It ensures that next tick of a 5 min interval is either xx:00, xx:05, ..., xx:55
 */
public class ScheduleCalculator {

    /**
     * Start time of the current step; advance() moves it forward by delayMillis.
     */
    Calendar startCalendar;
    long intervalMinutes;
    long offsetSeconds = 0;
    boolean checkQuiet;
    SilentHours quietChecker;
    Random random;
    int randomRangeSeconds;
    /**
     * Stays -1 only until the constructor computes the first delay.
     */
    long delayMillis = -1;

    /**
     * Holds intervalMinutes * 60. computeDelay multiplies it by 1000 to get the period in ms.
     */
    final long intervalSeconds;

    /**
     * @param context Context to check silent hours.
     * @param calendar Now or starting calendar.
     * @param intervalMinutes Interval of the schedule.
     * @param checkQuiet Whether quiet hours should be checked.
     */
    public ScheduleCalculator(Context context, Calendar calendar,
                              long intervalMinutes, boolean checkQuiet)
            throws SearchLimitException {
        startCalendar = (Calendar) calendar.clone();
        this.intervalMinutes = intervalMinutes;
        this.checkQuiet = checkQuiet;
        quietChecker = new SilentHours(context);
        random = new Random();
        offsetSeconds = 0;  // no offset by default
        // A missing or non-numeric "offset" setting leaves the offset at 0.
        try {
            String offset = ConfigStore.getString(context, "offset");
            offsetSeconds = Long.parseLong(offset);
        } catch (NumberFormatException ignored) {
        }
        randomRangeSeconds = 0;  // no random and predictable by default
        // A missing or non-numeric "random" setting leaves random shifting off.
        try {
            String randomSeconds = ConfigStore.getString(context, "random");
            randomRangeSeconds = Integer.parseInt(randomSeconds);
        } catch (NumberFormatException ignored) {
        }
        intervalSeconds = intervalMinutes * 60;
        // never larger than interval
        if (offsetSeconds > intervalSeconds) {
            offsetSeconds %= intervalSeconds;
        } else if (offsetSeconds < -intervalSeconds) {
            offsetSeconds = -((-offsetSeconds % intervalSeconds));
        }
        if (checkQuiet) {
            delayMillis = computeDelayChecked(context, startCalendar);
        } else {
            delayMillis = computeDelay(context, startCalendar);
        }
    }

    public ScheduleCalculator(Context context, Calendar calendar,
                              long intervalMinutes) throws SearchLimitException {
        this(context, calendar, intervalMinutes, true);
    }

    public void advance(Context context) throws SearchLimitException {
        // Moves start to the last computed tick, so each call yields the tick after it.
        startCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + delayMillis);
        if (checkQuiet) {
            this.delayMillis = computeDelayChecked(context, startCalendar);
        } else {
            this.delayMillis = computeDelay(context, startCalendar);
        }
    }

    /**
     * Points the next time at midnight starting the following day. It does not check quiet hours.
     */
    public void skipToNextDay(Context context) {
        Calendar calendar = (Calendar) startCalendar.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // The delay runs from the current start time, so getNextTime() returns that midnight.
        delayMillis = calendar.getTimeInMillis() - startCalendar.getTimeInMillis();
    }

    public long getNextTime() {
        return startCalendar.getTimeInMillis() + delayMillis;
    }

    // returns time to next run
    public long getDelay() {
        return delayMillis;
    }

    private long computeDelay(Context context, Calendar calendar) {
        // random
        int randomShift = 0;
        if (randomRangeSeconds > 0) {
            // The shift is in [-randomRangeSeconds, randomRangeSeconds - 1].
            randomShift = random.nextInt(2 * randomRangeSeconds) - randomRangeSeconds;
        }
        // compute millis in elapsed hour
        long millisInElapsedHour = calendar.get(Calendar.MILLISECOND) +
                (calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60) * 1000;
        // shift by offset and random within the hour
        final long baseOffset = 60 * 60 * 1000;
        // Adding a full hour before the modulo keeps the value non-negative when the shift exceeds
        // the elapsed time.
        millisInElapsedHour = (baseOffset + millisInElapsedHour -
                (offsetSeconds + randomShift) * 1000) % (60 * 60 * 1000);
        // returns delay to next run
        return intervalSeconds * 1000 - (millisInElapsedHour) % (intervalSeconds * 1000);
    }

    private long computeDelayChecked(Context context, Calendar calendar)
            throws SearchLimitException {
        Calendar nextCalendar = (Calendar) calendar.clone();
        // avoid infinite loop, count iterations
        long count = 0;
        // Steps tick by tick from the given time until a tick falls outside silent hours.
        do {
            nextCalendar.setTimeInMillis(nextCalendar.getTimeInMillis() +
                    computeDelay(context, nextCalendar));
            count++;
            // Checks the day span only every 100 iterations to keep the cost down. It stops once
            // more than 8 days are spanned, so fully silent settings cannot loop forever.
            if (count % 100 == 0 && DayLabels.daysBetween(calendar, nextCalendar) > 8) {
                throw new SearchLimitException();
            }
        } while (quietChecker.isSilentAt(context, nextCalendar.getTimeInMillis()));
        return nextCalendar.getTimeInMillis() - calendar.getTimeInMillis();
    }

    public Calendar getCalendar() {
        return (Calendar) startCalendar.clone();
    }

    /**
     * Inner, non-static class: creating one needs an enclosing ScheduleCalculator.
     */
    public class SearchLimitException extends Exception { }

}
