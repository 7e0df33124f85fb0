/*
 * Turns day offsets into localized labels and does small calendar and time computations.
 * getDayLabel uses the current time, while getDayLabelOn takes an explicit today so it can be run
 * against a fixed date. getDayCode maps an offset to a code (100 for today, 101 for tomorrow,
 * otherwise the Calendar weekday constant 1 to 7), and getDayLabelOn maps that code to a string
 * resource.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.text.format.DateFormat;

import it.torvetro.blipblip.R;

import java.util.Calendar;
import java.util.Date;

public class DayLabels {

    public static String getDayLabel(Context context, int offsetFromToday) {
        return getDayLabelOn(context, offsetFromToday, Calendar.getInstance());
    }

    public static String getDayLabelOn(Context context, int offsetFromToday, Calendar today) {
        int resolved = getDayCode(offsetFromToday, today);

        String day;

        switch(resolved) {
            case 100: day = context.getString(R.string.day_today); break;
            case 101: day = context.getString(R.string.day_tomorrow); break;
            case Calendar.SUNDAY: day = context.getString(R.string.day_sunday); break;
            case Calendar.MONDAY: day = context.getString(R.string.day_monday); break;
            case Calendar.TUESDAY: day = context.getString(R.string.day_tuesday); break;
            case Calendar.WEDNESDAY: day = context.getString(R.string.day_wednesday); break;
            case Calendar.THURSDAY: day = context.getString(R.string.day_thursday); break;
            case Calendar.FRIDAY: day = context.getString(R.string.day_friday); break;
            case Calendar.SATURDAY: day = context.getString(R.string.day_saturday); break;
            // Reached only for codes outside the cases above, such as 102, and gives an empty
            // label.
            default: day = "";
        }

        return day;
    }

    public static int getDayCode(int offsetFromToday, Calendar today) {
        int day;

        // Offsets 0 and 1 get special codes; every other offset, negative ones included, falls
        // through to a weekday.
        if (offsetFromToday == 0) {
            day = 100;
        } else if (offsetFromToday == 1) {
            day = 101;
        } else {
            // Cloned so that add does not move the caller's calendar. If today is a Friday, offset
            // 3 lands on Monday and gives Calendar.MONDAY (2); offset -1 gives yesterday's
            // weekday, not a special code.
            Calendar c = (Calendar) today.clone();
            c.add(Calendar.DATE, offsetFromToday);

            switch(c.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY: day = Calendar.SUNDAY; break;
                case Calendar.MONDAY: day = Calendar.MONDAY; break;
                case Calendar.TUESDAY: day = Calendar.TUESDAY; break;
                case Calendar.WEDNESDAY: day = Calendar.WEDNESDAY; break;
                case Calendar.THURSDAY: day = Calendar.THURSDAY; break;
                case Calendar.FRIDAY: day = Calendar.FRIDAY; break;
                case Calendar.SATURDAY: day = Calendar.SATURDAY; break;
                default: day = 102;
            }
        }
        return day;
    }

    /**
     * Computes the number of (complete) days between two calendar objects
     *
     * The objects are expected to have no significant time information
     *
     * @return the number of days between
     */
    public static int daysBetween(Calendar first, Calendar second) {

        int firstDay = first.get(Calendar.DAY_OF_YEAR);
        int secondDay = second.get(Calendar.DAY_OF_YEAR);

        int firstYear = first.get(Calendar.YEAR);
        int secondYear = second.get(Calendar.YEAR);

        if (firstYear == secondYear) {

            // Within one year this is the plain absolute difference, so argument order does not
            // matter.
            return Math.abs(secondDay - firstDay);

        } else if (firstYear < secondYear) {

            // Day 364 of a 365-day year and day 2 of the next year give (365 - 364) + 2 = 3.
            return (first.getActualMaximum(Calendar.DAY_OF_YEAR) - firstDay) + secondDay;

        } else {

            return (second.getActualMaximum(Calendar.DAY_OF_YEAR) - secondDay) + firstDay;

        }
    }

    /**
     * Uses the device's 12- or 24-hour time format; with removeLeadingZero, "09:05" becomes
     * "9:05", and a time without a leading zero is left unchanged.
     */
    public static String formatTime(Context context, long timestamp, boolean removeLeadingZero) {
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        String formattedTime = format.format(new Date(timestamp));
        String t = formattedTime;
        if (removeLeadingZero && "0".equals(formattedTime.substring(0,1))) {
            t = formattedTime.substring(1);
        }
        return t;
    }
}
