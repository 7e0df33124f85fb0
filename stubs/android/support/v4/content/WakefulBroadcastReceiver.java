// Stand-in for the Android support library (stubs/, see README): a receiver that starts a service
// under a partial wake lock, which the service drops with completeWakefulIntent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_LOCK_ID = "android.support.v4.content.wakelockid";
    private static final Map<Integer, PowerManager.WakeLock> locks = new HashMap<>();
    private static int lastLockId = 0;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (locks) {
            int id = ++lastLockId;
            intent.putExtra(EXTRA_LOCK_ID, id);
            ComponentName component = context.startService(intent);
            if (component != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + id);
                lock.setReferenceCounted(false);
                // Bounded, so a service that never completes the intent cannot keep the CPU awake.
                lock.acquire(60 * 1000);
                locks.put(id, lock);
            }
            return component;
        }
    }

    /**
     * Returns false when the intent was not started by startWakefulService.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (locks) {
            PowerManager.WakeLock lock = locks.remove(id);
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
            return true;
        }
    }
}
