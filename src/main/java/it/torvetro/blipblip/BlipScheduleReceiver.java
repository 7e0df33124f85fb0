/*
 * Responds to shutdown, restart, package-replaced and other system broadcasts under a partial wake
 * lock. Shutdown broadcasts are only recorded before an early return. Every other action
 * reschedules the normal restart, logs memory, runs Upgrader and then Startup, and restores either
 * the background notification or the foreground service before scheduling the next alarm.
 */
package it.torvetro.blipblip;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import it.torvetro.blipblip.startup.Startup;
import it.torvetro.blipblip.startup.Upgrader;
import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.MemoryStats;

public class BlipScheduleReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BlipScheduleReceiverTAG");
        wakeLock.acquire();
        // Starts empty so that a null intent takes the ordinary path; a null action also falls
        // through, since every comparison calls equals on a constant.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        // This path returns before scheduling any restart or alarm, so the wake lock must be
        // released here as well.
        if (Intent.ACTION_SHUTDOWN.equals(action) || "android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
            AppLogger.info("BSR", "Shutdown " + action);
            RestartScheduler.recordShutdown(context);
            wakeLock.release();
            return;
        }
        if ("it.torvetro.intent.action.RESTART".equals(action)) {
            RestartScheduler.logRestart(intent);
        }
        // An app upgrade is treated like a shutdown before the restart is rescheduled below.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action))
            RestartScheduler.markShutdown();

        String restart = RestartScheduler.scheduleNormalRestart(BlipApplication.getAppContext());

        AppLogger.debug("BSR", "onReceive " + action + " mem " + new MemoryStats.MemorySnapshot(context) + " " + restart);
        Upgrader.upgrade(context);

        Startup.init(context);

        // The background notification wins when both modes are set; with neither set, nothing is
        // started here.
        if (BlipController.isBackgroundNotification(context)) {
            BlipService.showNotificationUnlessDismissed(context);
        } else if (BlipController.isForegroundService(context)) {
            BlipController.restartService(context);
        }
        // Runs on every non-shutdown broadcast, whichever branch was taken above.
        BlipController.scheduleNextAlarm();
        wakeLock.release();
    }
}
