/*
 * Answers two device-state questions: whether the battery is charging from AC or USB, and whether
 * any display is on.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;

public class PowerState {

    public static boolean isPluggedIn(Context context) {
        // Registering a null receiver for the sticky battery intent returns its last broadcast
        // without subscribing; wireless charging or a missing intent count as not plugged in.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean result = false;
        if (intent != null) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            result = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB;
        } else {
            AppLogger.warn("Po", "Null intent");
        }
        return result;
    }

    public static boolean isScreenOn(Context context) {

        boolean anyDisplayIsOn = false;

        // From API 20 each display's state is checked, and any state other than OFF, such as DOZE,
        // counts as on; older versions use PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            // If any of the displays is not off, assume that the screen is on.
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    anyDisplayIsOn = true;
                }
            }
        } else {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            anyDisplayIsOn = powerManager.isScreenOn();
        }

        return anyDisplayIsOn;
    }
}
