/*
 * Handles the app's broadcast actions while holding a partial wake lock. Each one reschedules the
 * normal restart and logs a memory snapshot, then is routed by action: play and test-sound go to
 * BlipService through startWakefulService, enable and disable switch the service through
 * BlipController, and any other action is logged as a warning.
 */
package it.torvetro.blipblip;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.scheduling.AlarmScheduler;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.MemoryStats;

public class BlipActionReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BlipActionReceiverTAG");
        // Held until the final release below, so the CPU stays awake while logging, scheduling and
        // dispatching run.
        wl.acquire();

        String action = intent.getAction();
        String restart = RestartScheduler.scheduleNormalRestart(BlipApplication.getAppContext());
        String stats = "onReceive " + action + " mem " + new MemoryStats.MemorySnapshot(context) + " " + restart;
        // Broadcasts that AlarmScheduler marks as arriving during doze are logged at verbose
        // rather than debug level.
        if (AlarmScheduler.isDozing(intent)) {
            AppLogger.verbose("BAR", stats);
        } else {
            AppLogger.debug("BAR", stats);
        }
        // Both actions reach BlipService with the same action string and a copy of any extras;
        // startWakefulService keeps its own wake lock until the service completes.
        if ("action_play".equals(action) || "test_sound".equals(action)) {
            Intent serviceIntent = new Intent(context, BlipService.class);
            serviceIntent.setAction(action);
            if (intent.getExtras() != null) {
                serviceIntent.putExtras(intent.getExtras());
            }
            startWakefulService(context, serviceIntent);
        } else if ("action_enable".equals(action) || "action_disable".equals(action)) {
            // The flag is true only for action_enable, so action_disable passes false.
            BlipController.setServiceEnabled(context, "action_enable".equals(action));
        } else {
            AppLogger.warn("BAR", "Received unknown action "+action+" with intent "+intent);
        }
        wl.release();
    }

}
