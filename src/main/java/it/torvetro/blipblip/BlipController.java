/*
 * Gathers the app's static control logic around BlipService and its reminder alarm. It turns a
 * 0..1 volume slider into a stream level on a logarithmic curve, and sorts an alarm's reported
 * lateness into bit flags that choose the next scheduling step. It also decides, from stored
 * switches, whether the service runs in the foreground and whether its notification is shown,
 * refreshed or dismissed. Sound, vibration and screen decisions are answered from the ringer mode.
 * Every scheduling path re-reads the "service" switch, and preference changes go through
 * handlePreferenceChange, which relies on the key predicates near the end. Shared static state is
 * a wake-lock list guarded by wakeLockLock and the last snackbar shown.
 */
package it.torvetro.blipblip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.DayLabels;
import it.torvetro.blipblip.log.FileUtils;
import it.torvetro.blipblip.notification.FeedbackDialog;
import it.torvetro.blipblip.scheduling.AlarmScheduler;
import it.torvetro.blipblip.scheduling.ScheduleCalculator;
import it.torvetro.blipblip.settings.ConfigStore;
import it.torvetro.blipblip.settings.GeneralSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every member is static, so callers use the class directly and share its static fields across the
 * process.
 */
public class BlipController {

  /**
   * Log tag passed to the AppLogger calls in this class.
   */
  private static final String CH = "CH";
  /**
   * Threshold in seconds: getAlarmStatus treats a delay value strictly above it as a late alarm.
   */
  private static final long MIN_ALARM_DELAY = 30;

  /**
   * Created lazily in lightUpScreen and read or changed only inside synchronized (wakeLockLock),
   * because the one-second timer threads and releaseWakeLocks touch it from other threads.
   * releaseWakeLocks removes only the locks it actually releases.
   */
  private static List<PowerManager.WakeLock> wakeLocks;
  private static Object wakeLockLock = new Object();
  /**
   * Last snackbar shown by any of the three show methods; setServiceEnabled dismisses it on
   * enable, and showQuietDaySnackbar dismisses it before replacing it.
   */
  private static Snackbar snackbar = null;

  /**
   * The default is stored in resources as a level between 0 and volume_slider_max, so it is
   * converted to a slider position with the same curve used for stored values.
   */
  public static float getDefaultVolume(Context context) {
    return volumeToSlider(context, context.getResources().getInteger(R.integer.volume_slider_default));
  }

  public static int getVolumeLevel(Context context) {
    return sliderToVolume(context, getStoredVolume(context));
  }

  /**
   * Computes max - max^(1 - value), written with exp and log. With a max of 100, value 0 gives 0,
   * value 0.5 gives 100 - 10 = 90, and value 1 gives 99, so most of the range sits in the upper
   * half of the slider.
   */
  public static int sliderToVolume(Context context, float value) {
    int max = context.getResources().getInteger(R.integer.volume_slider_max);
    return (int) (max - Math.pow(Math.E, Math.log(max) * (1 - value)));
  }

  /**
   * The slider position read here is the one shouldPlaySound treats as muted when it is at or
   * below 0.0001.
   */
  public static float getStoredVolume(Context context) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    return ConfigStore.getFloat(context, pref, "volume");
  }

  /**
   * Inverse of sliderToVolume: 1 - ln(max - volume) / ln(max). With a max of 100, volume 90 gives
   * 1 - ln 10 / ln 100 = 0.5, which maps back to 90.
   */
  public static float volumeToSlider(Context context, int volume) {
    int max = context.getResources().getInteger(R.integer.volume_slider_max);
    // volume equal to max would take the log of zero, so that case returns the top of the slider
    // directly.
    if (max - volume != 0) {
      return 1 - (float) (Math.log(max - volume) / Math.log(max));
    } else {
      return 1;
    }
  }

  /**
   * Checks whether alarm is delayed.
   */
  static int getAlarmStatus(Intent data, boolean logIt) {
    // Builds bit flags from secDiff, the value from AlarmScheduler.getDelaySeconds. Below -20 sets
    // 2, from -20 to just under 0 sets 4, above 30 up to 900 sets 1, and above 900 sets 3 (bits 1
    // and 2). For example, -10 gives 4, -25 gives 2, 45 gives 1, 1000 gives 3, and exactly 30
    // gives 0.
    int flags = 0;

    float secDiff = AlarmScheduler.getDelaySeconds(data);
    // AMdelay and INTdelay only feed the log lines and play no part in the returned flags.
    long AMdelay = AlarmScheduler.getActualDelay(data);
    long INTdelay = AlarmScheduler.getEarlyMillis(data);
    if (logIt) AppLogger.verbose(CH, "isAlarmDelayed secDiff " + secDiff + " AMdelay " + AMdelay + " INTdelay " + INTdelay);

    if (secDiff < 0) {
      if (secDiff < -20) {
        flags |= 2;
      } else {
        flags |= 4;
      }
    } else if (secDiff > MIN_ALARM_DELAY) {
      if (logIt) {
        AppLogger.warn(CH, "Alarm is considered delayed (delayed more than " + MIN_ALARM_DELAY + "s)");
      }
      // 60 * 15 is 900 seconds; larger values add bit 2 on top of bit 1.
      if (secDiff > 60 * 15) {
        flags |= 3;
      } else {
        flags |= 1;
      }
    }

    if (logIt) {
      // The cast applies to secDiff before the division, so minutes truncates toward zero. 125.5 s
      // logs as 2 minutes 5.5 seconds, and -75 s as -1 minute -15 seconds.
      int minutes = (int) secDiff / 60;
      float seconds = secDiff - minutes * 60;
      String msg = "Alarm is delayed by " + minutes + " minutes " + seconds + " seconds" +
              ", intentionally " + INTdelay +
              " AlarmManager " + AMdelay +
              " status " + flags;
      AppLogger.debug(CH, msg);
    }
    return flags;
  }

  /**
   * Sends the "action_notify" action to BlipService through startService; the service decides what
   * the action does.
   */
  public static void startNotifyService(Context context) {
    Intent intent = new Intent(context, BlipService.class);
    intent.setAction("action_notify");
    context.startService(intent);
  }

  static void startVolumeNotifyService(Context context) {
    Intent intent = new Intent(context, BlipService.class);
    intent.setAction("action_notify_volume");
    context.startService(intent);
  }

  /**
   * Passing no intent makes scheduleAlarm start from flags 0 instead of a measured lateness.
   */
  public static void scheduleNextAlarm() {
    scheduleAlarm(null, 0L);
  }

  /**
   * Do all checking and fixing.
   */
  static void scheduleAlarm(Intent dataIntent, long notificationTime) {
    // Flow: cancel the pending alarm, stop if the service switch is off, otherwise map lateness
    // bits through AlarmScheduler.getNextAction and act on the first matching flag.
    Context context = BlipApplication.getAppContext();
    Boolean isEnabled = ConfigStore.getBoolean(context, "service");

    // The cancel runs before the enabled check, so turning the service off still clears any alarm
    // already set.
    AlarmScheduler.cancelAlarm(context);

    if (!isEnabled) {
      AppLogger.debug(CH, "Service disabled. Nothing to schedule.");
      return;
    }

    int flags = 0;
    // Only an intent from a fired alarm carries lateness data; getAlarmStatus is called without
    // logging here because the receiving path may already have logged it.
    if (dataIntent != null) {
      flags = getAlarmStatus(dataIntent, false);
    }
    flags = AlarmScheduler.getNextAction(flags);

    // The tests run in the order 8, 2, 4, so a result holding several of these flags acts only on
    // the first one found.
    if (AlarmScheduler.hasFlag(flags, 8)) {
      AppLogger.verbose(CH, "Choosing scheduling");
      // A null intent means scheduleAndRelease has no wakeful intent to complete; the last
      // argument is what differs from the branch at 167.
      scheduleAndRelease(null, 0, false);
    } else if (AlarmScheduler.hasFlag(flags, 2)) {
      AppLogger.verbose(CH, "Choosing dozing");
      scheduleAndRelease(null, 0, true);
    } else if (AlarmScheduler.hasFlag(flags, 4)) {
      // sleeping until valid time
      Calendar cal = Calendar.getInstance();
      // Asks AlarmScheduler for the next valid time counted from now, records it as the displayed
      // next time with day 0, then broadcasts the timed intent built for that moment.
      long newTime = 0;
      try {
        newTime = AlarmScheduler.computeDelayAt(context, cal);
      } catch (ScheduleCalculator.SearchLimitException e) {
        // Returning here leaves the alarm cancelled and the stored next time unchanged.
        AppLogger.warn(CH, "Just catching this exception which should not happen at this point");
        return;
      }
      ConfigStore.setString(context, "next_notif_time", DayLabels.formatTime(context, newTime, true));
      ConfigStore.setInt(context, "next_notif_day", 0);

      AppLogger.verbose(CH, "Choosing sleeping until " + newTime);
      Intent stoppedIntent = AlarmScheduler.createTimedIntent(context, newTime);
      context.sendBroadcast(stoppedIntent);
    } else {
      // "?" is stored as the displayed next time whenever no branch schedules anything.
      ConfigStore.setString(context, "next_notif_time", "?");
      ConfigStore.setInt(context, "next_notif_day", 0);
      AppLogger.info(CH, "Nothing to do");
    }
  }

  /**
   * Re-reads the service switch because the caller may run later than the decision to schedule.
   * When the service is on, it schedules using the minutes of the selected Period and passes time
   * and delayed through. When it is off, it only cancels.
   */
  static void scheduleAndRelease(Intent intent, long time, boolean delayed) {
    Context context = BlipApplication.getAppContext();
    boolean isEnabled = ConfigStore.getBoolean(context, "service");
    if (isEnabled) {
      int intervalMinutes = Period.getSelected(context).getMinutes();
      AlarmScheduler.scheduleAlarm(context, intervalMinutes, time, delayed);
    } else {
      AlarmScheduler.cancelAlarm(context);
    }

    // The wakeful intent is completed only after scheduling, so the receiver's wake lock keeps the
    // device awake until the new alarm is set.
    if (intent != null) {
      AppLogger.debug(CH, "Release wakeful intent lock");
      BlipScheduleReceiver.completeWakefulIntent(intent);
    }
  }

  /**
   * Maps the stored stream name to an AudioManager stream; values that match none of the five
   * names fall back to STREAM_MUSIC, as does the default.
   */
  public static int getAudioStream(Context context) {
    int ret = AudioManager.STREAM_MUSIC;

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    String defaultStream = context.getResources().getString(R.string.stream_default);
    String stream = pref.getString(context.getString(R.string.key_pref_audio_stream), defaultStream);

    if (stream.equals(context.getString(R.string.stream_media))) {
      ret = AudioManager.STREAM_MUSIC;
    } else if (stream.equals(context.getString(R.string.stream_alarm))) {
      ret = AudioManager.STREAM_ALARM;
    } else if (stream.equals(context.getString(R.string.stream_ring))) {
      ret = AudioManager.STREAM_RING;
    } else if (stream.equals(context.getString(R.string.stream_notification))) {
      ret = AudioManager.STREAM_NOTIFICATION;
    } else if (stream.equals(context.getString(R.string.stream_system))) {
      ret = AudioManager.STREAM_SYSTEM;
    }
    return ret;
  }


  /**
   * Reads the limit of the stream chosen in settings, so the result changes when the user picks
   * another stream.
   */
  public static int getMaxStreamVolume(Context context) {
    AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audiomanager.getStreamMaxVolume(BlipController.getAudioStream(context));
  }

  public static int getCurrentStreamVolume(Context context) {
    AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audiomanager.getStreamVolume(BlipController.getAudioStream(context));
  }

  /**
   * Stores the service state and schedules or cancels the alarm accordingly.
   */
  public static void setServiceEnabled(Context context, boolean enable) {
    // The write comes first because scheduleAlarm re-reads "service" through ConfigStore; writing
    // afterwards would make scheduleNextAlarm see the old value and return early.
    ConfigStore.setBoolean(context, PreferenceManager.getDefaultSharedPreferences(context), "service", enable);

    if (enable) {
      scheduleNextAlarm();
    } else {
      AlarmScheduler.cancelAlarm(context);
    }

    // Only enabling dismisses the stored snackbar, which may be the one offering to enable the
    // service.
    if (enable) {
      Snackbar s = getSnackbar();
      if (s != null) {
        AppLogger.debug(CH, "Dismissing snackbar");
        s.dismiss();
      }
    }

    // Passes the service key so handlePreferenceChange runs its key-specific branches rather than
    // the forced full refresh.
    onPreferenceChanged(context, ConfigStore.getPrefKeyName(context, "service"));
  }

  /**
   * Treats a non-null result from BlipService.createForegroundIntent as meaning the notification
   * should be shown.
   */
  private static boolean isNotificationVisible(Context context) {
    return BlipService.createForegroundIntent(context, true) != null;
  }

  /**
   * Posts nothing unless notification display is on and visibility holds. Foreground mode posts
   * under id 1 and background mode under id 2, so the two kinds never replace each other.
   */
  public static void updateNotification(Context context, boolean allowVibrate) {
    if (!ConfigStore.getBoolean(context, "notif_display")) {
      return;
    }
    if (!isNotificationVisible(context)) {
      AppLogger.info(CH, "Notification is not visible - not updating");
      return;
    }
    if (isForegroundService(context)) {
      Notification notification = BlipService.buildNotification(context, allowVibrate);
      AppLogger.debug(CH,"Updating foreground service notification");
      NotificationManagerCompat.from(context).notify(1, notification);
    } else {
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      Notification notification = BlipService.buildNotification(context, allowVibrate);
      AppLogger.debug(CH, "Updating non foreground service notification");
      notificationManager.notify(2, notification);
    }
  }

  /**
   * In foreground mode the service is restarted instead of posting directly; otherwise the
   * background notification is rebuilt in place.
   */
  public static void refreshNotification(Context context, boolean allowVibrate) {
    if (isForegroundService(context)) {
      restartService(context);
    } else {
      updateNotification(context, allowVibrate);
    }
  }

  /**
   * In background mode the notification is removed; in foreground mode restartService decides
   * whether the service comes back.
   */
  public static void refreshServiceState(Context context) {
    if (isForegroundService(context)) {
      restartService(context);
    } else {
      BlipService.dismissNotification(context);
    }
  }

  /**
   * A null key skips all key filtering in handlePreferenceChange and takes the full
   * dismiss-restart-show path.
   */
  public static void forceUpdateNotification(Context context) {
    handlePreferenceChange(context, null, true);
  }

  public static void onPreferenceChanged(Context context, String key) {
    handlePreferenceChange(context, key, true);
  }

  /**
   * With a key, anything outside isNotificationKey is ignored. Three cases follow: keys that do
   * not change visibility, keys that change visibility and need a restart, and keys that change
   * visibility only. A null key, or a first-case key that needs a restart, falls through to the
   * forced rebuild at the end.
   */
  static void handlePreferenceChange(Context context, String key, boolean allowVibrate) {
    AppLogger.info(CH, "Update notification " + key);

    if (key != null) {
      if (!isNotificationKey(context, key)) {
        return;
      }

      // Visibility stays the same here; if a restart is needed, control falls out of this block
      // into the forced rebuild below.
      if (!affectsNotification(context, key)) {
        if (!shouldShowNotification(context)) {
          return;
        }

        if (!needsServiceRestart(context, key)) {
          updateNotification(context, true);
          return;
        }
      } else if (needsServiceRestart(context, key)) {
        // Restart service to update foreground state
        restartService(context);

        // isNotificationKeyActive gives the new state of the switch that controls visibility, so
        // true means the notification must now appear.
        if (isNotificationKeyActive(context, key, allowVibrate)) {
          // Nothing more is needed in foreground mode because restartService above has already
          // started the warmup service.
          if (isForegroundService(context)) {
            // service has been restarted
          } else {
            refreshNotification(context, allowVibrate);
          }
        } else {
          BlipService.dismissNotification(context);
        }
        return;
      } else {
        // Visibility changes without a restart: show or refresh when the key turned it on,
        // otherwise let refreshServiceState remove it.
        if (isNotificationKeyActive(context, key, allowVibrate)) {
          refreshNotification(context, allowVibrate);
        } else {
          refreshServiceState(context);
        }
        return;
      }
    }

    // Forced rebuild: the old notification is always removed and the service restarted before
    // deciding whether to post a new one.
    AppLogger.verbose(CH, "Force update notification");
    BlipService.dismissNotification(context);
    restartService(context);
    // The notification is posted when display is on and either the service runs without
    // dismiss_notif, or the service is off but notif_always is set.
    if (ConfigStore.getBoolean(context, "notif_display")) {
      if (ConfigStore.getBoolean(context, "service")) {
        if (!ConfigStore.getBoolean(context, "dismiss_notif")) {
          AppLogger.debug(CH, "Showing notification");
          updateNotification(context, true);
        }
      } else if (ConfigStore.getBoolean(context, "notif_always")) {
        AppLogger.debug(CH, "Showing notification always");
        updateNotification(context, true);
      }
    }
  }

  /**
   * Tests the current moment against the stored quiet weekdays.
   */
  static boolean isQuietNow(Context context) {
    Calendar calendar = Calendar.getInstance();
    return isQuietDay(context, calendar);
  }

  public static boolean isQuietDay(Context context, Calendar calendar) {
    long timeInMillis = calendar.getTimeInMillis();
    return isQuietDayAt(context, timeInMillis);
  }

  /**
   * Converts the instant to a weekday in the default time zone and looks for the matching day
   * string in the stored set. The default is an empty set, so with nothing stored no day is quiet.
   */
  public static boolean isQuietDayAt(Context context, long timeInMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMillis);
    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    HashSet<String> defaultSet = new HashSet<String>();
    Set<String> quietDays = pref.getStringSet(context.getString(R.string.key_quiet_days), defaultSet);

    if (dayOfWeek == Calendar.SUNDAY && quietDays.contains(context.getString(R.string.day_sun))) {
      return true;
    }
    if (dayOfWeek == Calendar.MONDAY && quietDays.contains(context.getString(R.string.day_mon))) {
      return true;
    }
    if (dayOfWeek == Calendar.TUESDAY && quietDays.contains(context.getString(R.string.day_tue))) {
      return true;
    }
    if (dayOfWeek == Calendar.WEDNESDAY && quietDays.contains(context.getString(R.string.day_wed))) {
      return true;
    }
    if (dayOfWeek == Calendar.THURSDAY && quietDays.contains(context.getString(R.string.day_thu))) {
      return true;
    }
    if (dayOfWeek == Calendar.FRIDAY && quietDays.contains(context.getString(R.string.day_fri))) {
      return true;
    }
    if (dayOfWeek == Calendar.SATURDAY && quietDays.contains(context.getString(R.string.day_sat))) {
      return true;
    }
    return false;
  }

  /**
   * Acquires a screen-bright wake lock that also wakes the screen, keeps it in wakeLocks, and
   * releases it one second later from a Timer thread. Both sides synchronize on wakeLockLock.
   */
  static void lightUpScreen(Context c) {
    AppLogger.debug(CH, "lightUpScreen");
    synchronized (wakeLockLock) {
      if (wakeLocks == null) {
        wakeLocks = new ArrayList<>();
      }
      final PowerManager.WakeLock wl = ((PowerManager) c.getSystemService(Context.POWER_SERVICE))
              .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
      // Keeping the reference lets releaseWakeLocks free the lock if the timer has not yet run.
      wakeLocks.add(wl);
      wl.acquire();

      // Each call creates its own Timer, and therefore its own thread, which the task cancels when
      // it finishes.
      final Timer timer = new Timer();
      timer.schedule(
              new TimerTask() {
                @Override
                public void run() {
                  synchronized (wakeLockLock) {
                    // Checking isHeld matters because releaseWakeLocks may already have released
                    // this lock, and releasing a reference-counted wake lock that is not held
                    // throws.
                    if (wl.isHeld()) {
                      wl.release();
                    } else {
                      AppLogger.warn(CH, "Wake lock already released.");
                    }
                  }
                  // Ends the timer's thread, as the timer has no other task.
                  timer.cancel();
                }
              },
              1000);
    }
  }

  /**
   * Releases every lock in the list that is still held and removes it; locks already released by
   * their timers are skipped.
   */
  static void releaseWakeLocks() {
    synchronized (wakeLockLock) {
      if (wakeLocks != null) {
        AppLogger.debug(CH, "Releasing wake locks.");
        Iterator<PowerManager.WakeLock> iterator = wakeLocks.iterator();
        while (iterator.hasNext()) {
          PowerManager.WakeLock wakeLock = iterator.next();
          if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            iterator.remove();
            AppLogger.warn(CH, "There was unreleased wake lock held which is now released.");
          }
        }
      }
    }
  }

  /**
   * Returns vibrate pattern for currently selected item pattern.
   */
  public static long[] getVibratePattern(Context context) {
    // Takes the stored index (default 0) into the table below. The index must be 0 to 5, since the
    // table has six patterns.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    // Get selected item
    int selectedIndex = sharedPref.getInt(context.getString(R.string.key_vibrate_item), 0);

    // Get list of patterns
    long[][] patternList = {
            {75, 45, 45, 60},
            {150, 150, 100, 150},
            {100, 300},
            {100, 300, 100, 300},
            {100, 600},
            {100, 600, 200, 600},
    };

    // Return selected item
    return patternList[selectedIndex];
  }

  static void vibrate(Context context, Vibrator vibrator) {
    AppLogger.debug(CH, "Vibrate");
    long[] pattern = getVibratePattern(context);
    // A repeat index of -1 plays the pattern once.
    vibrator.vibrate(pattern, -1);
  }

  /**
   * Joins the four ConfigStore descriptions under a "Configuration:" heading, each followed by a
   * newline.
   */
  public static String buildConfigurationReport(Context context) {
    StringBuilder sb = new StringBuilder();
    sb.append("\n");
    sb.append("Configuration:");
    sb.append("\n");
    sb.append(ConfigStore.describeCore(context));
    sb.append("\n");
    sb.append(ConfigStore.describeFeatures(context));
    sb.append("\n");
    sb.append(ConfigStore.describeService(context));
    sb.append("\n");
    sb.append(ConfigStore.describeDelays(context));
    sb.append("\n");

    return sb.toString();
  }


  public static String getDeviceInfo() {
    return "\n" +
            "Device information:\n" +
            "  Codename: " + Build.VERSION.CODENAME + "\n" +
            "  Incremental: " + Build.VERSION.INCREMENTAL + "\n" +
            "  Release: " + Build.VERSION.RELEASE + "\n" +
            "  SDK: " + Build.VERSION.SDK_INT + "\n" +

            "  Manufacturer: " + Build.MANUFACTURER + "\n" +
            "  Model: " + Build.MODEL + "\n" +
            "  Product: " + Build.PRODUCT + "\n" +
            "  Brand: " + Build.BRAND + "\n" +
            "  Board: " + Build.BOARD + "\n" +
            "  Display: " + Build.DISPLAY + "\n" +
            "  Fingerprint: " + Build.FINGERPRINT + "\n" +
            "  Hardware: " + Build.HARDWARE + "\n" +
            "  Id: " + getAndroidId() + "\n" +
            "  Is: " + Build.SERIAL + "\n" +
            "  Build Id: " + Build.ID + "\n" +

            "\n";
  }

  /**
   * The lint suppression covers reading the hardware identifier from Settings.Secure.
   */
  @SuppressLint("HardwareIds")
  private static String getAndroidId() {
    return android.provider.Settings.Secure.getString(BlipApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
  }

  /**
   * Concatenates the old log file and then the current one into a single string.
   */
  public static String getLogReport() {
    String sb = "";

    sb += FileUtils.readFile(AppLogger.getOldLogPath());
    sb += FileUtils.readFile(AppLogger.getLogPath());

    return sb;
  }

  public static boolean isAirplaneModeOn(Context c) {
    boolean isEnabled;

    // Settings.Global exists only from Jelly Bean MR1; older releases take the Settings.System
    // branch. A missing value defaults to 0, which reads as off.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // Jelly Bean MR1 and above
      isEnabled = android.provider.Settings.Global.getInt(
              c.getContentResolver(),
              android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    } else {
      // Pre Jelly Bean MR1
      isEnabled = android.provider.Settings.System.getInt(
              c.getContentResolver(),
              android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    return isEnabled;
  }

  /**
   * Returns true when device is in airplane mode and airplane mode is disabling notifications.
   */
  public static boolean isAirplaneBlocking(Context ctx) {
    // Both the "off_airplane" switch and actual airplane mode must be on.
    Boolean isAirplaneEnabled = ConfigStore.getBoolean(ctx, "off_airplane");

    return isAirplaneEnabled && isAirplaneModeOn(ctx);
  }

  /**
   * Returns true when device is playing music and music block is disabling notifications.
   */
  public static boolean isMusicBlocking(Context ctx) {
    // Returns false when the audio service cannot be obtained; otherwise the switch and active
    // music playback must both hold.
    Boolean musicIsEnabled = ConfigStore.getBoolean(ctx, "off_during_music");
    boolean ret = false;

    final AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) {
      AppLogger.warn(CH, "Couldn't get AudioManager reference");
    } else {
      ret = musicIsEnabled && audioManager.isMusicActive();
    }
    return ret;
  }

  /**
   * Returns true when device is during phone call and call block is disabling notifications.
   */
  public static boolean isCallBlocking(Context ctx) {
    Boolean callIsEnabled = ConfigStore.getBoolean(ctx, "off_during_call");
    boolean ret = false;

    final TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      AppLogger.warn(CH, "Couldn't get TelephonyManager reference");
    } else {
      // Any call state other than idle, such as ringing or off-hook, counts as being in a call.
      ret = callIsEnabled && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    return ret;
  }

  /**
   * Opens a chooser for a plain-text send; the text is the share_url format string filled with
   * share_text.
   */
  public static void shareApp(Context context) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title));
    sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_url, context.getString(R.string.share_text)));
    context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_chooser_title)));
  }

  /**
   * Both AtomicBooleans are cleared from UI callbacks so the caller can tell when its dialogs
   * close. dialogIsOpen is cleared on either button and on cancel, while feedbackIsOpen stays true
   * from the negative button until the feedback dialog reports onDone.
   */
  public static void showRateDialog(final Context context, final AtomicBoolean dialogIsOpen, final AtomicBoolean feedbackIsOpen) {
    DialogInterface.OnClickListener dialogInterface = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialogIsOpen.set(false);
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            AppLogger.debug(CH, "User choice: 5 stars");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.blipblip"));
            // With no app to handle the view intent, a toast is shown instead of letting
            // ActivityNotFoundException propagate.
            try {
              context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(context, "Unable to find app to open URL " + "https://play.google.com/store/apps/details?id=com.example.blipblip", Toast.LENGTH_LONG).show();
            }
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            AppLogger.debug(CH, "User choice: 1-4 stars");
            feedbackIsOpen.set(true);
            FeedbackDialog.createView(context, 2, null, null, new FeedbackDialog.FeedbackCallback() {
              @Override
              public void onDone() {
                feedbackIsOpen.set(false);
              }
            });
            break;
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
    builder.setTitle(context.getString(R.string.rate_us_title))
            .setMessage(context.getString(R.string.rate_us_message))
            .setPositiveButton(context.getString(R.string.rate_us_fivestars), dialogInterface)
            .setNegativeButton(context.getString(R.string.rate_us_onetofourstars), dialogInterface)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                dialogIsOpen.set(false);
              }
            })
            .show();
  }

  public static void stopBlipService(Context context) {
    AppLogger.debug(CH, "Stop service");
    Intent intent = new Intent(context, BlipService.class);
    context.stopService(intent);
  }

  public static void startWarmupService(Context context) {
    AppLogger.debug(CH, "Start service");
    Intent intent = new Intent(context, BlipService.class);
    intent.setAction("action_warmup");
    context.startService(intent);
  }

  /**
   * Always stops BlipService first. It starts it again in warmup mode only when keep_service and
   * service are both on, or when foreground mode applies; otherwise the service stays stopped.
   */
  public static void restartService(Context context) {
    stopBlipService(context);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    if ((ConfigStore.getBoolean(context, pref, "keep_service") && ConfigStore.getBoolean(context, pref, "service")) ||
            isForegroundService(context)
            ) startWarmupService(context);
  }

  /**
   * Returns 0 when the package lookup fails.
   */
  public static int getVersionCode(Context context) {
    int versionCode = 0;
    final String packageName = context.getPackageName();
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (packageInfo != null) {
      versionCode = packageInfo.versionCode;
    }
    return versionCode;
  }

  /**
   * Returns an empty string when the package lookup fails.
   */
  public static String getVersionName(Context context) {
    String versionName = "";
    final String packageName = context.getPackageName();
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (packageInfo != null) {
      versionName = packageInfo.versionName;
    }
    return versionName;
  }

  public static boolean isSoundEnabled(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // Sound counts as enabled until the user stores otherwise.
    boolean defaultValue = true;
    // Get value from user pref.
    return sharedPref.getBoolean(context.getString(R.string.key_play_sound), defaultValue);
  }

  /**
   * Returns true if vibrate is enabled by user.
   */
  public static boolean isVibrateEnabled(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // The setting is stored as an int, and only the value 1 counts as enabled.
    return sharedPref.getInt(context.getString(R.string.key_vibrate), 0) == 1;
  }

  /**
   * A muted slider wins over every ringer mode. In silent and vibrate modes, sound additionally
   * needs the matching per-mode switch; any other mode follows the sound setting alone.
   */
  public static boolean shouldPlaySound(Context context) {
    boolean isEnabled = isSoundEnabled(context);

    if (getStoredVolume(context) <= 0.0001f) {
      AppLogger.warn(CH, "Should not play sound because volume is muted.");
      return false;
    }

    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int ringerMode = am.getRingerMode();
    switch (ringerMode) {
      case AudioManager.RINGER_MODE_SILENT:
        return isEnabled && ConfigStore.getBoolean(context, "sound_in_sm");

      case AudioManager.RINGER_MODE_VIBRATE:
        return isEnabled && ConfigStore.getBoolean(context, "sound_in_vm");

      case AudioManager.RINGER_MODE_NORMAL:
      default:
        return isEnabled;
    }
  }

  public static boolean isSilentMode(Context context) {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
  }

  public static boolean isVibrateMode(Context context) {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
  }

  public static boolean shouldVibrate(Context context) {
    boolean isEnabled = isVibrateEnabled(context);

    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int ringerMode = am.getRingerMode();
    switch (ringerMode) {
      case AudioManager.RINGER_MODE_SILENT:
        return isEnabled && ConfigStore.getBoolean(context, "vibrate_in_sm");

      case AudioManager.RINGER_MODE_VIBRATE:
        // In vibrate mode, "fvibrate_in_vm" turns vibration on even when the vibrate setting
        // itself is off.
        return (isEnabled && ConfigStore.getBoolean(context, "vibrate_in_vm")) ||
                ConfigStore.getBoolean(context, "fvibrate_in_vm");

      case AudioManager.RINGER_MODE_NORMAL:
      default:
        return isEnabled;
    }
  }

  /**
   * Without wear vibration the main notification may always vibrate. With it, the notification
   * vibrates only when the stored priority equals the minimum value and "vib_main_too" is set.
   */
  public static boolean shouldVibrateNotification(Context context) {
    boolean isEnabled = isVibrateWearEnabled(context);

    if (isEnabled) {
      return context.getString(R.string.value_priority_minimum).equals(ConfigStore.getString(context, "notif_prio"))
              ? ConfigStore.getBoolean(context, "vib_main_too") : false;
    }
    return true;
  }

  public static boolean isVibrateWearEnabled(Context context) {
    // Needs both "vibrate_wear" and "dismiss_notif".
    return ConfigStore.getBoolean(context, "vibrate_wear") && ConfigStore.getBoolean(context, "dismiss_notif");
  }

  /**
   * Unlike sound and vibration, the per-mode switches here add to the main setting with OR, so
   * silent or vibrate mode can turn the screen on even when "screen" is off.
   */
  public static boolean shouldTurnScreenOn(Context c) {
    boolean isEnabled = ConfigStore.getBoolean(c, "screen");

    AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    int ringerMode = am.getRingerMode();
    switch (ringerMode) {
      case AudioManager.RINGER_MODE_SILENT:
        return isEnabled || ConfigStore.getBoolean(c, "screen_in_sm");

      case AudioManager.RINGER_MODE_VIBRATE:
        return isEnabled || ConfigStore.getBoolean(c, "screen_in_vm");

      case AudioManager.RINGER_MODE_NORMAL:
      default:
        return isEnabled;
    }
  }

  /**
   * The snackbar stays until dismissed; its action enables the service, and setServiceEnabled then
   * dismisses it through getSnackbar. On detach the floating button's translation is reset to 0.
   */
  public static void showServiceDisabledSnackbar(final Context context, final SwitchCompat mServiceSwitch, View view, final FloatingActionButton floatButton) {
    final Snackbar s = Snackbar.make(view, R.string.service_disabled_warning, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.service_enable, new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                BlipController.setServiceEnabled(context, true);
              }
            });
    s.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {

      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        floatButton.setTranslationY(0);
      }
    });
    s.show();
    BlipController.snackbar = s;
  }

  static void showPowerSavingSnackbar(final Context context, View view, final FloatingActionButton floatButton) {

    // Once the user taps OK, "dis_ps_warn" is stored and every later call returns here.
    if (ConfigStore.getBoolean(context, "dis_ps_warn")) {
      return;
    }

    final Snackbar s = Snackbar.make(view, R.string.warn_power_saving, Snackbar.LENGTH_INDEFINITE)
            .setAction(android.R.string.ok, new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                ConfigStore.setBoolean(context, "dis_ps_warn", true);
              }
            });
    s.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {

      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        floatButton.setTranslationY(0);
      }
    });

    // The warning text can be long, so the snackbar's text view is allowed up to five lines when
    // it can be found.
    TextView snackbarTextView = (TextView) s.getView().findViewById(R.id.snackbar_text);
    if (snackbarTextView != null) {
      snackbarTextView.setMaxLines(5);
    }

    s.show();
    BlipController.snackbar = s;
  }

  public static void showQuietDaySnackbar(final Context context, View view, final FloatingActionButton floatButton) {
    // Shown only when today is a quiet day; any stored snackbar is dismissed first so only one is
    // on screen.
    if (!isQuietNow(context)) {
      return;
    }

    if (snackbar != null) {
      snackbar.dismiss();
    }

    final Snackbar s = Snackbar.make(view, R.string.quiet_day_warning, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.change_setting, new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Opens GeneralSettings with the "action_quiet_day" action; GeneralSettings
                // decides what that action shows.
                Intent intent = new Intent(context, GeneralSettings.class);
                intent.setAction("action_quiet_day");
                context.startActivity(intent);
              }
            });
    s.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {

      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        floatButton.setTranslationY(0);
      }
    });
    s.show();
    BlipController.snackbar = s;
  }

  public static Snackbar getSnackbar() {
    return snackbar;
  }

  /**
   * The notification is wanted when display is on and either the service or "notif_always" is on.
   */
  private static boolean shouldShowNotification(Context c) {
    return (ConfigStore.getBoolean(c, "service") ||
            ConfigStore.getBoolean(c, "notif_always")
    ) && ConfigStore.getBoolean(c, "notif_display");
  }

  /**
   * True when changing this key flips whether the notification is wanted: service or notif_always
   * while display is on and the other switch is off, or display itself while either switch is on.
   * Because && binds tighter than ||, the display-key clause does not depend on the first check of
   * notif_display.
   */
  private static boolean affectsNotification(Context c, String key) {
    return ConfigStore.getBoolean(c, "notif_display") && (
            (key.equals(ConfigStore.getPrefKeyName(c, "service"))            && !ConfigStore.getBoolean(c, "notif_always"))
            || (key.equals(ConfigStore.getPrefKeyName(c, "notif_always"))    && !ConfigStore.getBoolean(c, "service"))
    )
            || key.equals(ConfigStore.getPrefKeyName(c, "notif_display"))    && (ConfigStore.getBoolean(c, "service") || ConfigStore.getBoolean(c, "notif_always"));
  }

  /**
   * Foreground mode means the notification is wanted, keep_service is on and dismiss_notif is off.
   */
  public static boolean isForegroundService(Context c) {
    return shouldShowNotification(c) && isKeepingService(c);
  }

  private static boolean isKeepingService(Context c) {
    return ConfigStore.getBoolean(c, "keep_service") && !ConfigStore.getBoolean(c, "dismiss_notif");
  }

  /**
   * True when the key is one of keep_service or dismiss_notif and changing it flips
   * isKeepingService; for example, keep_service matters only while dismiss_notif is off.
   */
  private static boolean affectsKeepService(Context c, String key) {
    return key.equals(ConfigStore.getPrefKeyName(c, "keep_service")) && !ConfigStore.getBoolean(c, "dismiss_notif") ||
            key.equals(ConfigStore.getPrefKeyName(c, "dismiss_notif")) && ConfigStore.getBoolean(c, "keep_service");
  }

  /**
   * A restart is needed when a visibility-changing key meets a kept service, or when a
   * keep-service key changes while the notification is wanted; either way the foreground state may
   * switch.
   */
  public static boolean needsServiceRestart(Context c, String key) {
    return affectsNotification(c, key) && isKeepingService(c) ||
            shouldShowNotification(c) && affectsKeepService(c, key);

  }

  /**
   * Mirrors the key cases of affectsNotification and returns the new value of the controlling
   * switch; for the display key it returns true, since display being on is already required.
   */
  private static boolean isNotificationKeyActive(Context c, String key, boolean allowVibrate) {
    if (ConfigStore.getBoolean(c, "notif_display")) {
      if (ConfigStore.getPrefKeyName(c, "service").equals(key) && !ConfigStore.getBoolean(c, "notif_always")) {
        return ConfigStore.getBoolean(c, "service");

      } else if (ConfigStore.getPrefKeyName(c, "notif_always").equals(key) && !ConfigStore.getBoolean(c, "service")) {
        return ConfigStore.getBoolean(c, "notif_always");

      } else if (ConfigStore.getPrefKeyName(c, "notif_display").equals(key) && (ConfigStore.getBoolean(c, "service") || ConfigStore.getBoolean(c, "notif_always"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists the eleven preference keys whose change can affect the notification or the service
   * state.
   */
  private static boolean isNotificationKey(Context c, String key) {
    return ConfigStore.getPrefKeyName(c, "service").equals(key)
            || ConfigStore.getPrefKeyName(c, "notif_display").equals(key)
            || ConfigStore.getPrefKeyName(c, "notif_always").equals(key)
            || ConfigStore.getPrefKeyName(c, "keep_service").equals(key)
            || ConfigStore.getPrefKeyName(c, "notif_prio").equals(key)
            || ConfigStore.getPrefKeyName(c, "dismiss_notif").equals(key)
            || c.getString(R.string.key_custom_title).equals(key)
            || c.getString(R.string.key_custom_description).equals(key)
            || c.getString(R.string.key_notification_title).equals(key)
            || c.getString(R.string.key_notification_description).equals(key)
            || c.getString(R.string.key_notification_action_buttons).equals(key);
  }

  /////////////////      Small helpers          ///////////////////////////////////////////

  public static boolean isBackgroundNotification(Context c) {
    // The notification is wanted but shown by the non-foreground path.
    return shouldShowNotification(c) && !isForegroundService(c);
  }

  /**
   * Handle setting change.
   *
   * @param activity Current activity
   * @param key      Setting key string in default config
   */
  public static void onSettingChanged(final Activity activity, String key, DialogManager.ServiceEnableCallback onSubmit) {
    // Acts only for keep_service, dismiss_notif or notif_display, and only when the change needs a
    // restart. Foreground mode is worked out before keep_service may be cleared.
    if (    (ConfigStore.getPrefKeyName(activity, "keep_service").equals(key)
            || ConfigStore.getPrefKeyName(activity, "dismiss_notif").equals(key)
            || ConfigStore.getPrefKeyName(activity, "notif_display").equals(key)
    ) && BlipController.needsServiceRestart(activity, key)) {

      boolean shouldBeEnabled = BlipController.isForegroundService(activity);
      if (!shouldBeEnabled) {
        ConfigStore.setBoolean(activity, "keep_service", false);
      }
      // The stored "foreground_service" flag is written and broadcast only when it differs, and
      // the warning dialog appears only on a switch to off.
      if (ConfigStore.getBoolean(activity, "foreground_service") != shouldBeEnabled) {
        ConfigStore.setBoolean(activity, "foreground_service", shouldBeEnabled);
        BlipController.onPreferenceChanged(activity, ConfigStore.getPrefKeyName(activity, "foreground_service"));
        if (!shouldBeEnabled) {
          DialogManager.showServiceDisabledWarning(activity, onSubmit);
        }
      }
    }
  }

  public static String getInstalledAppsReport(Context c) {
    PackageManager pm = c.getPackageManager();
    // Lists the package names of all installed applications, one per line, under a header line.
    List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

    String res = "# List of installed apps for identifying task killers and other apps that may kill BlipBlip:\n";
    for (ApplicationInfo app : apps) {
      res += app.packageName;
      res += "\n";
    }

    return res;
  }

  /**
   * Apply default settings for notifications.
   */
  static void applyDefaultNotificationSettings(Context context) {
    // With these values isForegroundService becomes true as soon as the service or notif_always is
    // on, since keep_service is on, dismiss_notif is off and display is on.
    ConfigStore.setBoolean(context, "keep_service", true);
    ConfigStore.setBoolean(context, "foreground_service", true);
    ConfigStore.setBoolean(context, "notif_display", true);
    ConfigStore.setBoolean(context, "dismiss_notif", false);
  }
}
