/*
 * Produces two views of upcoming notifications. getNextNotificationText formats a one-line summary
 * from ConfigStore values (service flag, day offset, time string), and refresh writes that summary
 * to the held TextView. updateSchedule walks a ScheduleCalculator forward from now and groups
 * notification times by day into a ScheduleAdapter: a header per day followed by one comma-joined
 * item, or a silent-day item. The walk stops once a time lies more than seven days away or the
 * calculator gives up. Every adapter change is posted through runOnUiThread, so the walk itself
 * can run on a background thread.
 */
package it.torvetro.blipblip.notification;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.Period;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.DayLabels;
import it.torvetro.blipblip.scheduling.ScheduleCalculator;
import it.torvetro.blipblip.scheduling.ScheduleCalculator.SearchLimitException;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class NextNotificationView {

  TextView textView;

  /**
   * @param view the text view
   */
  public NextNotificationView(Context context, TextView view) {
    textView = view;
    refresh(context);
  }

  public static String getNextNotificationText(Context context) {
    // A stored day offset of -1 means no notification will come, 0 means today, 1 means tomorrow,
    // and larger values are counted from today. When the service is off, that message takes
    // precedence over the offset.
    int days = ConfigStore.getInt(context, "next_notif_day");
    boolean serviceRunning = ConfigStore.getBoolean(context, "service");
    String str;
    if (!serviceRunning) {
      str = context.getString(R.string.next_notification_off);
    } else if (days == -1) {
      str = context.getString(R.string.next_notification_never);
    } else {
      String at = ConfigStore.getString(context, "next_notif_time");
      String dayWord = "";
      if (days == 0) {
        dayWord = context.getString(R.string.next_notification_today);
      } else if (days == 1) {
        dayWord = context.getString(R.string.next_notification_tomorrow);
      } else {
        // For offsets of 2 or more, the weekday is that of today plus the offset: a Friday plus 3
        // gives Monday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        switch (c.get(Calendar.DAY_OF_WEEK)) {
          case Calendar.SUNDAY:
            dayWord = context.getString(R.string.next_notification_sun);
            break;
          case Calendar.MONDAY:
            dayWord = context.getString(R.string.next_notification_mon);
            break;
          case Calendar.TUESDAY:
            dayWord = context.getString(R.string.next_notification_tue);
            break;
          case Calendar.WEDNESDAY:
            dayWord = context.getString(R.string.next_notification_wed);
            break;
          case Calendar.THURSDAY:
            dayWord = context.getString(R.string.next_notification_thu);
            break;
          case Calendar.FRIDAY:
            dayWord = context.getString(R.string.next_notification_fri);
            break;
          case Calendar.SATURDAY:
            dayWord = context.getString(R.string.next_notification_sat);
            break;
        }
      }
      // Each day resource is used as a format pattern that receives the stored time string.
      str = String.format(dayWord, at);
    }
    return str;
  }

  public void refresh(Context context) {
    textView.setText(getNextNotificationText(context));
  }

  @SuppressWarnings("deprecation")
  public static ScheduleAdapter updateSchedule(final Activity activity, final ScheduleAdapter schedules) {
    Calendar cNow = Calendar.getInstance();
    ScheduleCalculator sc;
    try {
      // If no notification can be found from now, the list shows a single never item. A failure of
      // the first advance returns the adapter with nothing added.
      sc = new ScheduleCalculator(activity, cNow, Period.getSelected(activity).getMinutes());
    } catch (SearchLimitException e) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          schedules.addItem(activity.getString(R.string.next_notification_never));
        }
      });
      return schedules;
    }
    try {
      sc.advance(activity);
    } catch (SearchLimitException e) {
      return schedules;
    }
    final StringBuilder day = new StringBuilder("");
    Calendar cNext = sc.getCalendar();
    // Atomic holders act as mutable values inside the loop. A value of -1 means no day has been
    // started yet.
    final AtomicInteger labelId = new AtomicInteger(-1), prevLabelId = new AtomicInteger(-1);
    boolean wasLastSilent = false;
    for (;;) {
      // The number of days from now to the next notification: 0 for today, 1 for tomorrow.
      labelId.set(DayLabels.daysBetween(cNow, cNext));
      // Beyond seven days the collected day is flushed, unless it was silent, and the loop ends.
      if (labelId.get() > 7) {
        if (!wasLastSilent) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              schedules.addItem(day.toString());
            }
          });
        }
        break;
      }
      // On a new day, the previous day's times are flushed, a header is added, and the day is
      // checked for being quiet. The times of a silent day are never flushed, because
      // wasLastSilent blocks the flush.
      if (labelId.get() != prevLabelId.get()) { // day changed
        if (prevLabelId.get() >= 0 && !wasLastSilent) {
          // The text is copied before posting, because the builder is cleared right afterwards and
          // the runnable runs later on the UI thread.
          final String dayTimes = day.toString();
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              schedules.addItem(dayTimes);
            }
          });
        }
        final String dayLabel = DayLabels.getDayLabel(activity, labelId.get());
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            schedules.addHeader(dayLabel);
          }
        });
        // Silent day
        if (BlipController.isQuietDay(activity, cNext)) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              schedules.addItem(activity.getString(R.string.silent_day));
            }
          });
          // The calculator jumps past the quiet day, so its remaining times are not listed.
          sc.skipToNextDay(activity);
          wasLastSilent = true;
        } else {
          wasLastSilent = false;
        }
        prevLabelId.set(labelId.get());
        day.setLength(0);
      }
      if (day.length() > 0)
        day.append(", ");
      // Times are formatted with the device's 12- or 24-hour setting. For example, Monday at 10:00
      // and 14:00 followed by Tuesday at 9:00 gives: header 0, item "10:00, 14:00", header 1, and
      // so on.
      day.append(DateFormat.getTimeFormat(activity).format(new Date(cNext.getTimeInMillis())));
      try {
        sc.advance(activity);
      } catch (SearchLimitException e) {
        break;
      }
      cNext = sc.getCalendar();
    }
    return schedules;
  }
}
