package it.torvetro.blipblip;

import android.app.ActivityManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives Robolectric's device what a phone reports and the app reads: its memory figures.
 */
public class Device {

    public static void prepare() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 1024L * 1024 * 1024;
        memoryInfo.totalMem = 4L * 1024 * 1024 * 1024;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
    }
}
