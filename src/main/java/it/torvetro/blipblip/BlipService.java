/*
 * Runs as a started Android service that turns alarm intents into a sound, a vibration and a
 * status notification, and that can also hold an alarm in-process until its target time.
 * onStartCommand reads AlarmScheduler's action flags for each intent and then does one of four
 * things: drops a stale play, posts a delayed sleep job that later calls processRequest with a
 * rebuilt intent, reschedules in doze, or calls processRequest directly. Every path except a null
 * intent and a warmup completes the wakeful intent and ends in stopIfNotNeeded. The static
 * soundPlayer is guarded by the static lock, canStop blocks stopping while a sound plays, and
 * delayLock is acquired when a sleep job is posted and released when it runs or is cancelled. The
 * static notification helpers build the status notification from preferences and need no running
 * instance.
 */
package it.torvetro.blipblip;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.alarm.SilentHours;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.SoundPlayer;
import it.torvetro.blipblip.notification.NextNotificationView;
import it.torvetro.blipblip.scheduling.AlarmScheduler;
import it.torvetro.blipblip.settings.AdvancedSettings;
import it.torvetro.blipblip.settings.ConfigStore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BlipService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Partial wake lock created in onCreate. It keeps the CPU awake between posting a sleep job
     * and running or cancelling it, and synchronized blocks on it serialize the sleep-job
     * bookkeeping.
     */
    private PowerManager.WakeLock delayLock;
    /**
     * Runnable posted on handler by onStartCommand. It is not cleared after it runs, so whether a
     * job is pending also depends on delayLock being held.
     */
    private Runnable sleepJob;
    /**
     * Static monitor guarding soundPlayer across every service instance and the player callbacks.
     */
    private static final Object lock = new Object();
    /**
     * Shared player, set by createSoundPlayer and nulled on completion, on error or in onDestroy.
     */
    private static SoundPlayer soundPlayer = null;
    /**
     * Set to false while a sound is playing or a sleep job is queued; stopIfNotNeeded calls
     * stopSelf only when it is true.
     */
    private boolean canStop = true;
    /**
     * Static counter raised once per notify attempt outside silent hours; action_warmup raises it
     * only from zero.
     */
    private static int warmupCount = 0;
    /**
     * Action of the latest processRequest call. The vol_fix silence listener passes it to
     * performVibration because the callback has no intent.
     */
    private String lastAction = "UNKNOWN";
    /**
     * Created on the thread that constructs the service, so sleep jobs run on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * Static; chooses verbose over debug logging. It is taken from each intent, forced to true
     * when flag 2 is set, and cleared in onDestroy.
     */
    private static boolean dozing = false;

    /**
     * Releases and clears the shared player under lock. Callers that already hold lock can
     * re-enter because Java monitors are reentrant.
     */
    private void releaseSoundPlayer() {
        synchronized (lock) {
            if (soundPlayer != null) {
                soundPlayer.release(this);
                soundPlayer = null;
            }
        }
    }

    // PendingIntent to launch activity.
    public static PendingIntent createForegroundIntent(Context context, boolean disableSystemUI) {
        // With disableSystemUI, FLAG_NO_CREATE makes getActivity return null unless a matching
        // PendingIntent with request code 0 already exists. With flags 0 it returns an existing
        // one or creates one.
        int flags = disableSystemUI ? PendingIntent.FLAG_NO_CREATE : 0;
        Intent foreground = new Intent(context, MainActivity.class);
        // NEW_TASK is needed when starting an activity from a non-activity context; CLEAR_TOP
        // brings an existing MainActivity forward instead of stacking another.
        foreground.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        foreground.setAction("it.torvetro.blipblip.FOREGROUND_NOTIF");
        return PendingIntent.getActivity(context, 0, foreground, flags);
    }

    /**
     * Reads every setting on each call, so building again after a preference change reflects it.
     * isForeground only decides whether a vibration pattern is attached.
     */
    public static Notification buildNotification(Context context, boolean isForeground) {
        String minLabel = context.getString(R.string.value_priority_minimum);
        String lowLabel = context.getString(R.string.value_priority_low);
        String highLabel = context.getString(R.string.value_priority_high);
        String maxLabel = context.getString(R.string.value_priority_maximum);
        // The priority is stored as a localized label and matched against the resource labels. A
        // missing or unknown value keeps PRIORITY_DEFAULT; a stored value equal to
        // value_priority_low gives PRIORITY_LOW.
        String priorityAsText = ConfigStore.getString(context, "notif_prio");
        int priorityValue = Notification.PRIORITY_DEFAULT;
        if (minLabel.equals(priorityAsText)) priorityValue = Notification.PRIORITY_MIN;
        else if (lowLabel.equals(priorityAsText)) priorityValue = Notification.PRIORITY_LOW;
        else if (highLabel.equals(priorityAsText)) priorityValue = Notification.PRIORITY_HIGH;
        else if (maxLabel.equals(priorityAsText)) priorityValue = Notification.PRIORITY_MAX;
        // When dismiss_notif is true, setOngoing(false) lets the user swipe the notification away.
        boolean isNonDismissible = !ConfigStore.getBoolean(context, "dismiss_notif");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultTitle = context.getString(R.string.app_name);
        // With a custom title enabled but never saved, the title is the empty string, not the app
        // name.
        String title = settings.getBoolean(context.getString(R.string.key_custom_title), false)
                ? settings.getString(context.getString(R.string.key_notification_title), "")
                : defaultTitle;
        // Computed even when a custom description replaces it.
        String defaultDescription = NextNotificationView.getNextNotificationText(context);
        String description = settings.getBoolean(context.getString(R.string.key_custom_description), false)
                ? settings.getString(context.getString(R.string.key_notification_description), "")
                : defaultDescription;

        // Build the notification.
        PendingIntent pi = createForegroundIntent(context, false);
        // setShowWhen(false) with setWhen(0) hides the timestamp, and setAutoCancel(false) keeps
        // the notification after it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
                setContentTitle(title).
                setShowWhen(false).
                setWhen(0L).
                setContentText(description).
                setSmallIcon(R.drawable.ic_notif).
                setColor(android.support.v4.content.ContextCompat.getColor(context,
                        R.color.colorPrimary)).
                setPriority(priorityValue).
                setAutoCancel(false).
                setOngoing(isNonDismissible).
                setContentIntent(pi);


        // Add action buttons.
        Set<String> defaultNotificationActionButtons = new HashSet<String>(Arrays.asList(
                context.getResources().getStringArray(
                        R.array.default_notif_actions)));

        // The default set applies only when the preference was never written; a saved empty set
        // yields no buttons.
        Set<String> buttonTypes = settings.getStringSet(
                context.getString(R.string.key_notification_action_buttons),
                defaultNotificationActionButtons);

        if (buttonTypes.contains(context.getString(R.string.value_action_enable_or_disable))) {
            // The button offers the opposite of the current "service" state. Both variants use
            // request code 101, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
            // matching PendingIntent.
            if (ConfigStore.getBoolean(context, "service")) {
                Intent disableServiceIntent = new Intent(context, BlipActionReceiver.class);
                disableServiceIntent.setAction("action_disable");
                PendingIntent disableServicePendingIntent =
                        PendingIntent.getBroadcast(context, 101, disableServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_alarm_off_white_24dp,
                        context.getString(R.string.notif_button_disable),
                        disableServicePendingIntent);
            } else {
                Intent enableServiceIntent = new Intent(context, BlipActionReceiver.class);
                enableServiceIntent.setAction("action_enable");
                PendingIntent enableServicePendingIntent =
                        PendingIntent.getBroadcast(context, 101, enableServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_alarm_on_white_24dp,
                        context.getString(R.string.notif_button_enable),
                        enableServicePendingIntent);
            }
        }

        // The play button uses request code 100 so it stays distinct from the enable/disable
        // button.
        if (buttonTypes.contains(context.getString(R.string.value_action_play))) {
            Intent playSoundIntent = new Intent(context, BlipActionReceiver.class);
            playSoundIntent.setAction("test_sound");
            PendingIntent playSoundPendingIntent =
                    PendingIntent.getBroadcast(context, 100, playSoundIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_play_arrow_white_24dp,
                    context.getString(R.string.notif_button_play),
                    playSoundPendingIntent));
        }

        // Only notifications posted through notify with id 2 carry a vibration pattern, and only
        // when the controller allows vibration and wear vibration is on.
        if (!isForeground) {
            if (BlipController.shouldVibrate(context)) {
                if (BlipController.isVibrateWearEnabled(context)) {
                    AppLogger.debug("BS", "Include vibration in notification");
                    builder.setVibrate(BlipController.getVibratePattern(context));
                }
            }
        }

        // Before Jelly Bean the builder offers only the deprecated getNotification.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return builder.getNotification();
        } else {
            return builder.build();
        }
    }

    public static void dismissNotification(Context context) {
        AppLogger.verbose("BS", "Dismissing notification");
        // Id 2 is the non-foreground status notification; the foreground copy is posted through
        // startForeground with id 1.
        NotificationManagerCompat.from(context).cancel(2);
    }

    /**
     * Re-posts only while dismiss_notif is false, so a notification the user may dismiss is not
     * brought back.
     */
    public static void showNotificationUnlessDismissed(Context context) {
        if (!ConfigStore.getBoolean(context, "dismiss_notif")) {
            showNonForegroundNotification(context);
        }
    }

    public static void showNonForegroundNotification(Context context) {
        AppLogger.debug("BS", "Show non foreground notification");
        // Notifying with the same id 2 replaces any earlier status notification in place.
        NotificationManagerCompat.from(BlipApplication.getAppContext()).
                notify(2, buildNotification(context, false));
    }

    /**
     * Returns false whatever old_play holds and only logs a warning when it is set.
     */
    private boolean checkOldPlaybackMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (ConfigStore.getBoolean(context, preferences, "old_play")) {
            AppLogger.warn("BS", "OLD PLAYBACK MODE IS ENABLED BUT NO LONGER USED - forced new playback mode");
        }

        return false;
    }

    private SoundPlayer createSoundPlayer(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // useMediaPlayer is false, so the test below holds on every call: each call releases the
        // existing player and builds a fresh one with the current vol_fix value.
        boolean useMediaPlayer = checkOldPlaybackMode(context);
        synchronized (lock) {
            boolean volumeFix = ConfigStore.getBoolean(context, settings, "vol_fix");
            if (soundPlayer == null || !useMediaPlayer) {
                releaseSoundPlayer();
                soundPlayer = new SoundPlayer(context, volumeFix);
            }

            if (!useMediaPlayer) {
                if (volumeFix) {
                    // With vol_fix, vibration fires from the player's silence callback;
                    // processRequest then skips its own direct vibration.
                    soundPlayer.setSilenceListener(new SoundPlayer.CompletionListener() {
                        @Override
                        public void onCompleted(SoundPlayer player) {
                            performVibration(lastAction);
                        }
                    });
                }

                // When playback ends, the player is released and canStop is restored, so the
                // service can stop unless keep_service is set or a sleep job is pending.
                soundPlayer.setPlaybackListener(new SoundPlayer.CompletionListener() {
                    @Override
                    public void onCompleted(SoundPlayer player) {
                        synchronized (lock) {
                            AppLogger.info("BS", "on complete playing sound");
                            releaseSoundPlayer();
                            soundPlayer = null;
                            canStop = true;
                            stopIfNotNeeded();
                        }
                    }
                });

                // Runs the same cleanup as completion so that failed playback does not keep the
                // service running.
                soundPlayer.setErrorListener(new SoundPlayer.ErrorListener() {
                    @Override
                    public boolean onError(SoundPlayer player, int what, int extra) {
                        AppLogger.error("BS", "on error after playing sound");
                        releaseSoundPlayer();
                        soundPlayer = null;
                        canStop = true;
                        stopIfNotNeeded();
                        return false;
                    }
                });
            }
        }
        return soundPlayer;
    }

    @Override
    public void onCreate() {
        // A fresh instance may stop at once unless a sound or a sleep job sets this to false.
        canStop = true;

        // In foreground mode the status notification is posted as id 1 through startForeground.
        if (BlipController.isForegroundService(this)) {
            AppLogger.debug("BS", "Starting foreground service");
            startForeground(1, buildNotification(this, true));
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (checkOldPlaybackMode(this)) {
            createSoundPlayer(this);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created unacquired. Wake locks are reference counted by default, so each acquire needs a
        // matching release.
        delayLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DelayLock");

        // Unregistered in onDestroy, so preference changes are handled only while the service
        // exists.
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        if (dozing) {
            AppLogger.verbose("BS", "onDestroy");
        } else {
            AppLogger.debug("BS", "onDestroy");
        }

        dozing = false;
        RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), true);

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // Teardown frees the player, cancels any pending sleep job (releasing delayLock) and asks
        // the controller to release its wake locks.
        releaseSoundPlayer();

        cancelSleepJob();
        BlipController.releaseWakeLocks();

        super.onDestroy();
    }

    public void incrementWarmupCount() {
        warmupCount++;
    }

    /**
     * Returns the start mode for onStartCommand. With keep_service it returns START_STICKY and
     * never stops itself, and a system restart then arrives with a null intent. Otherwise it stops
     * only when canStop is true and no sleep job is pending, and returns START_NOT_STICKY.
     * Callbacks call it just for the stop and ignore the value.
     */
    private int stopIfNotNeeded() {
        int flag;
        if (ConfigStore.getBoolean(this, "keep_service")) {
            flag = Service.START_STICKY;
        } else {
            if (canStop && !isSleepJobPending()) {
                stopSelf();
            }
            flag = Service.START_NOT_STICKY;
        }

        return flag;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If intent is null, this means we were restarted.
        if (intent == null) {
            AppLogger.warn("BS", "null intent received, rescheduling");
            BlipController.scheduleNextAlarm();
            RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), false);
            // A restart re-arms the next alarm and records liveness; there is no wakeful intent to
            // complete.
            return stopIfNotNeeded();
        }

        // Read before the warmup check, so even a warmup intent updates the logging mode.
        dozing = AlarmScheduler.isDozing(intent);

        String action = intent.getAction();

        // Ignore warmup action.
        if ("action_warmup".equals(action)) {
            // A warmup only returns a start mode; it is not processed and no wakeful intent is
            // completed.
            return stopIfNotNeeded();
        }

        long targetTimeMillis = AlarmScheduler.getTargetTimeMillis(intent);
        // Passes false here, while processRequest passes true for action_play, so the two status
        // values may differ.
        int alarmStatus = BlipController.getAlarmStatus(intent, false);
        AlarmScheduler.recordDozing(intent, alarmStatus);
        int flagsAction = AlarmScheduler.computeActionFlags(alarmStatus, targetTimeMillis);
        // Bit 0x10 is only reported in the log line.
        boolean ignored = (flagsAction & 0x10) != 0;
        String message = "onStartCommand - Received action: " + intent.getAction() +
                " delay status " + alarmStatus +
                " next action " + flagsAction +" ignored " + ignored + " dozing " + dozing;
        if (dozing) {
            AppLogger.verbose("BS", message);
        } else {
            AppLogger.debug("BS", message);
        }

        // Called for every intent except a warmup, including a test sound.
        AlarmScheduler.decrementAggressiveCounter(this, intent);

        if (!"test_sound".equals(action)) {

            long lastScheduleTime = RestartScheduler.getLastScheduled(getApplicationContext());

            // Detect late scheduling.
            if (action != null) {
                if (action.equals("action_play")) {
                    // A recorded schedule later than this intent's target makes the play stale, so
                    // it is dropped. For example, with a target of 10:00:00 and a last schedule of
                    // 10:05:00, the code logs a warning, records liveness, completes the intent
                    // and returns without playing.
                    if (lastScheduleTime > targetTimeMillis) {
                        Calendar lastSchedule = Calendar.getInstance();
                        lastSchedule.setTimeInMillis(lastScheduleTime);
                        Calendar target = Calendar.getInstance();
                        target.setTimeInMillis(targetTimeMillis);

                        SimpleDateFormat dateFormat =
                                new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US);
                        AppLogger.warn("BS", "Last schedule (" + dateFormat.format(lastSchedule.getTime()) +
                                ") is lower from current schedule (" + dateFormat.format(target.getTime()) + ")");
                        RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), true);
                        BlipActionReceiver.completeWakefulIntent(intent);

                        return stopIfNotNeeded();
                    }
                }
            }
        }

        // Flag 4 defers the work: instead of acting now, the service holds delayLock and runs
        // processRequest on a rebuilt intent at targetTimeMillis. A test sound is never deferred.
        if (!"test_sound".equals(action) &&
                AlarmScheduler.hasFlag(flagsAction, 4)) {
            // The sleep job runs on the handler after the delay.
            synchronized (delayLock) {
                // Remove sleep job if present.
                cancelSleepJob();

                // Add sleep job.
                final Intent sleepIntent = AlarmScheduler.createTimedIntent(this, targetTimeMillis);
                final long scheduled = AlarmScheduler.getSchedulingTime(sleepIntent);

                sleepJob = new Runnable() {
                    public void run() {
                        AppLogger.verbose("BS", "Processing intent scheduled " + scheduled + " " + sleepIntent.getExtras());
                        // The service may stop once the job is done; a sound played by the request
                        // sets canStop back to false until it completes.
                        canStop = true;
                        // Runs on the handler thread. Releasing delayLock afterwards makes
                        // isSleepJobPending false, so the stopIfNotNeeded below can stop the
                        // service.
                        processRequest(sleepIntent);
                        if (delayLock.isHeld()) {
                            delayLock.release();
                        } else {
                            AppLogger.warn("BS", "Log was not held by sleep job");
                        }
                        stopIfNotNeeded();
                    }
                };

                if (delayLock.isHeld()) {
                    Log.wtf("BS", "Lock already held by sleep job");
                }

                // canStop is set to false together with the acquire so that no stop happens while
                // the job waits.
                delayLock.acquire(); // Released by the sleep job or when it is cancelled.
                canStop = false;
                // Sleep
                long delta = targetTimeMillis - Calendar.getInstance().getTimeInMillis();
                AppLogger.debug("BS", "Sleep " + (delta / 1000.0) + "s nextScheduleTime " + targetTimeMillis + " scheduled at " + scheduled);
                if (delta < 0) {
                    AppLogger.warn("BS", "Next schedule delay was not positive " + delta);
                    delta = 0;
                }

                // postDelayed counts uptime, which does not advance in deep sleep; holding
                // delayLock keeps the CPU awake so the delay is honored.
                handler.postDelayed(sleepJob, delta);
            }

            RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), false);
            // The receiver's wake lock can be freed now because delayLock keeps the CPU awake
            // until the job runs.
            BlipActionReceiver.completeWakefulIntent(intent);
            return stopIfNotNeeded();
        }

        // Enable alarm mode and delay notification, if enabled.
        if (action != null && action.equals("action_play") &&
                AlarmScheduler.hasFlag(flagsAction, 32)) {
            // Flag 32 on a play turns on alarm mode once, when auto_alarm is set and alarm mode is
            // off, then posts the late notice and persists late_occurred.
            if (shouldEnableAlarmMode()) {
                enableAlarmMode();
                showDelayNotification(this);
                markLateOccurred(this);
            }
        }

        // Flag 2 hands the next alarm to the controller at the target time. Without flag 1 the
        // intent ends here; with it, processing falls through to processRequest.
        if (AlarmScheduler.hasFlag(flagsAction, 2)) {
            AppLogger.verbose("BS", "doze");
            dozing = true;
            long nextAlignedTime = AlarmScheduler.getTargetTimeMillis(intent);
            // A target of 0 means the time could not be read from the intent, so nothing is
            // rescheduled.
            if (nextAlignedTime == 0) {
                AppLogger.error("BS", "Scheduled time could not be determined in doze mode");
            } else {
                BlipController.scheduleAndRelease(null, nextAlignedTime, true);
            }

            // If we're not playing a sound, we're done.
            if (!AlarmScheduler.hasFlag(flagsAction, 1)) {
                RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), false);
                BlipActionReceiver.completeWakefulIntent(intent);

                return stopIfNotNeeded();
            }
        }

        // General processing unrelated to scheduling.
        processRequest(intent);
        AppLogger.debug("BS", "Release wakeful intent wake lock");
        RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), true);
        BlipActionReceiver.completeWakefulIntent(intent);
        return stopIfNotNeeded();
    }

    /**
     * Both checks are needed: sleepJob stays set after the job has run, so only the held lock
     * shows that the job is still waiting.
     */
    private boolean isSleepJobPending() {
        synchronized (delayLock) {
            return delayLock.isHeld() && sleepJob != null;
        }
    }

    private void cancelSleepJob() {
        synchronized (delayLock) {
            if (isSleepJobPending()) {
                AppLogger.debug("BS", "Removing sleep job");
                // The callback is removed before the lock is released, so the job cannot run later
                // and release a lock it no longer owns.
                handler.removeCallbacks(sleepJob);

                if (delayLock.isHeld()) {
                    delayLock.release();
                }
            }
        }
    }

    /**
     * Handles one request in order: validate it, recompute the flags with play-aware status, light
     * the screen if needed, reschedule, then notify, play sound or vibrate, and finally release
     * the wake lock. Returns early when the action is null or the "service" setting is off.
     */
    private void processRequest(final Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            AppLogger.warn("BS", "Action is null - service restarted?");
            return;
        }

        boolean enabled = ConfigStore.getBoolean(this, "service");
        if (!enabled) {
            AppLogger.warn("BS", "Exiting because service is now disabled");
            return;
        }

        long targetTimeMillis = AlarmScheduler.getTargetTimeMillis(intent);
        // Just to be on the safe side.
        if (targetTimeMillis == 0) {
            AppLogger.warn("BS", "This should not happen, scheduledTimeMillis is 0");
            // Falls back to the current time so that scheduling and the silent-hours checks still
            // receive a real instant.
            targetTimeMillis = Calendar.getInstance().getTimeInMillis();
        }

        int alarmStatus = BlipController.getAlarmStatus(intent,
                action.equals("action_play"));

        int flagsAction = AlarmScheduler.computeActionFlags(alarmStatus, targetTimeMillis);
        AppLogger.debug("BS", "processRequest " + action +" status " + alarmStatus +
                " next action " + flagsAction + " scheduledTimeMillis " + targetTimeMillis);

        lastAction = action;

        boolean useMediaPlayer = checkOldPlaybackMode(this);

        // Built for each request so that the silent-hours check reads the current settings.
        SilentHours silentHours = new SilentHours(this);

        // Early screen lightup, if necessary.
        final boolean turnScreenOn;
        // The screen lights only for a play with flag 1, outside silent hours and when the
        // controller allows it.
        if (AlarmScheduler.hasFlag(flagsAction, 1) &&
                action.equals("action_play")) {
            boolean notSilent =
                    !silentHours.isSilentAt(this, targetTimeMillis, true)
                            && !action.equals("test_sound");
            turnScreenOn = notSilent && BlipController.shouldTurnScreenOn(this);
        } else {
            turnScreenOn = false;
        }
        if (turnScreenOn) {
            BlipController.lightUpScreen(this);
        }

        // Schedule next or rescheduling the current interval.
        if (AlarmScheduler.isActionDue(flagsAction) &&
               !action.equals("test_sound") &&
               !turnScreenOn) {
            // Scheduling is skipped when the screen was lit; the delayed thread below reschedules
            // after its pause instead.
            BlipController.scheduleAlarm(intent, targetTimeMillis);
        }

        // Covers flag-1 plays and every test sound; the other actions go to the branches below.
        if ((AlarmScheduler.hasFlag(flagsAction, 1) &&
                action.equals("action_play")) ||
                action.equals("test_sound")) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Partial wake lock, not acquired for a test sound.
            final PowerManager.WakeLock scheduleWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScheduleWakeLock");
            // A test sound takes no wake lock; the release further down checks isHeld for that
            // case.
            if (!action.equals("test_sound")) {
                scheduleWakeLock.acquire();
            }

            // Only notify outside silent hours, except for a test sound.
            if (!silentHours.isSilentAt(this, targetTimeMillis, true) ||
                    action.equals("test_sound")) {
                boolean showToasts =
                        ConfigStore.getBoolean(this, "show_toasts");

                if (BlipController.isMusicBlocking(getApplicationContext())) {
                    AppLogger.debug("BS", "Disabled notification, because music is playing");
                    if (showToasts) {
                        Toast.makeText(getApplicationContext(), R.string.while_music_toast, Toast.LENGTH_SHORT).show();
                    }
                } else if (BlipController.isCallBlocking(getApplicationContext())) {
                    AppLogger.debug("BS", "Disabled notification, because ongoing phone call");
                    if (showToasts) {
                        Toast.makeText(getApplicationContext(), R.string.while_phonecall_toast, Toast.LENGTH_SHORT).show();
                    }
                } else if (BlipController.isAirplaneBlocking(getApplicationContext())) {
                    AppLogger.debug("BS", "Disabled notification, because airplane mode");
                    if (showToasts) {
                        Toast.makeText(getApplicationContext(), R.string.while_airplane_toast, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A test sound without flag 1 posts no background notification but still
                    // reaches the sound step.
                    if (AlarmScheduler.hasFlag(flagsAction, 1) &&
                            (action.equals("action_play") ||
                            action.equals("test_sound"))) {
                        if (BlipController.isBackgroundNotification(this)) {
                            showNonForegroundNotification(this);
                        }
                    }

                    if (!AlarmScheduler.hasFlag(flagsAction, 1) &&
                            !action.equals("test_sound")) {
                        AppLogger.warn("BS", "Not playing sound and not vibrating, because alarm is delayed.");
                    } else {
                        if (!BlipController.shouldPlaySound(this)) {
                            if (BlipController.isSilentMode(this) && showToasts) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.warn_sound_disabled_silent_mode,
                                        Toast.LENGTH_SHORT).show();
                            } else if (BlipController.isVibrateMode(this) && showToasts) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.warn_sound_disabled_vibrate_mode,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Stays false until the playback or error listener restores it and
                            // tries to stop.
                            canStop = false;
                            createSoundPlayer(this).playSound(this);
                        }

                        // Without vol_fix the device vibrates right away; with it, the player's
                        // silence listener vibrates.
                        if (!ConfigStore.getBoolean(this, "vol_fix")) {
                            performVibration(action);
                        }
                    }
                }
                // Counted once the silent-hours check passes, even when a blocker suppressed the
                // notification.
                warmupCount++;
            }

            // For a play, a background thread holds scheduleWakeLock for about 500 ms. In finally
            // it reschedules if the screen was lit and releases the lock, so an interrupt still
            // leads to both.
            if (AlarmScheduler.hasFlag(flagsAction, 1) &&
                    action.equals("action_play") &&
                    !action.equals("test_sound")) {
                // Copied to a final local for the thread, because targetTimeMillis was reassigned
                // and cannot be captured directly.
                final long time = targetTimeMillis;
                // Handle wake lock and scheduling for screen turn on after short delay.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Go on with the release below.
                        } finally {
                            if (turnScreenOn) {
                                // Reschedule, as scheduling was skipped when the screen was turned on.
                                BlipController.scheduleAlarm(intent, time);
                            }
                            if (scheduleWakeLock.isHeld()) {
                                AppLogger.debug("BS", "Release screen on late schedule wake lock");
                                scheduleWakeLock.release();
                            } else {
                                AppLogger.warn("BS", "Warning: wake lock not held.");
                            }
                        }
                    }
                }).start();
            } else {
                // Reached for a test sound, where the lock was never acquired, so isHeld guards
                // the release.
                if (scheduleWakeLock.isHeld()) {
                    scheduleWakeLock.release();
                }
            }
        } else if (action.equals("action_notify")) {
            if (useMediaPlayer) {
                try {
                    AppLogger.info("BS", "Updating service config");
                    // createSoundPlayer has the side effect of creating a new player
                    // if it does not exist.
                    createSoundPlayer(this).setSoundSource(this);
                } catch (IOException e) {
                    AppLogger.error("BS", "Failed to update service config");
                    e.printStackTrace();
                }
            }
        } else if (action.equals("action_notify_volume")) {
            if (useMediaPlayer) {
                AppLogger.info("BS", "Updating player volume");
                // createSoundPlayer has the side effect of creating a new player
                // if it does not exist.
                createSoundPlayer(this).applyDefaultVolume(this);
            }
        } else if (action.equals("action_warmup")) {
            // Raises the counter only from zero, so repeated warmups count once.
            if (warmupCount == 0) {
                // Count the warmup only once.
                incrementWarmupCount();
            }
        }
    }

    private void performVibration(String action) {
        AppLogger.debug("BS", "Perform vibration " + action);
        // Vibrates only when the controller allows vibration and notification vibration; the
        // action appears only in the log.
        if (BlipController.shouldVibrate(this)) {
            if (BlipController.shouldVibrateNotification(this)) {
                BlipController.vibrate(this, (Vibrator) getSystemService(VIBRATOR_SERVICE));
            }
        }
    }

    private void showDelayNotification(Context context) {
        AppLogger.debug("BS", "showDelayNotification");

        Intent i = new Intent(this, AdvancedSettings.class);
        i.setAction("it.torvetro.blipblip.NOTIFY_DELAY_NOTIF");
        // Request code 0 with flags 0 returns an existing matching PendingIntent or creates one
        // that opens AdvancedSettings.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
        Notification notification = new NotificationCompat.Builder(context).
                setContentTitle(getString(R.string.late_notif_notif_title)).
                setContentText(getString(R.string.late_notif_notif_text)).
                setSmallIcon(R.drawable.ic_notif).
                setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary)).
                setContentIntent(pi).
                build();
        // The flag is set on the built object so that a tap removes the notification. Id 1 is the
        // same id used for the foreground status notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManagerCompat.from(context).notify(1, notification);
    }

    private void markLateOccurred(Context context) {
        ConfigStore.setBoolean(context, "late_occurred", true);
    }

    private void enableAlarmMode() {
        AppLogger.debug("BS", "Enabling Alarm mode");
        ConfigStore.setBoolean(this, "alarm_mode", true);
    }

    /**
     * Returns false when alarm mode is already on, so the late notice and flag are not repeated.
     * Otherwise it follows auto_alarm.
     */
    private boolean shouldEnableAlarmMode() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alarmMode = ConfigStore.getBoolean(this, settings, "alarm_mode");
        if (alarmMode) {
            AppLogger.warn("BS", "Alarm mode already enabled");
            return false;
        } else {
            boolean autoAlarm = ConfigStore.getBoolean(this, settings, "auto_alarm");
            return autoAlarm;
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the next notification time or day offset refreshes the status notification
        // text. A change to the time offset or the random setting reschedules the next alarm
        // instead.
        if (getString(R.string.key_next_notification_time).equals(key) ||
                getString(R.string.key_next_notification_day_offset).equals(key)) {
            BlipController.updateNotification(BlipApplication.getAppContext(), true);
        } else if (key.equals(getString(R.string.key_pref_time_offset)) ||
                   key.equals(getString(R.string.key_random))) {
            // We need to deschedule and reschedule.
            BlipController.scheduleNextAlarm();
        }
    }
}
