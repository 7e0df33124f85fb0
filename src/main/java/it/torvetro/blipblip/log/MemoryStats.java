/*
 * Reads the device's available memory once, when a snapshot is constructed, through the activity
 * manager, and formats it for logs as megabytes and as a percentage of total memory.
 */
package it.torvetro.blipblip.log;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Utilities to extract information about target device memory usage.
 */
public class MemoryStats {

  public static class MemorySnapshot {
    public MemorySnapshot(Context context) {
      ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(memInfo);
      // 0x100000 is 1,048,576 bytes, so an availMem of 524,288,000 gives 500. The long division
      // truncates before the result is widened to double.
      availableMb = memInfo.availMem / 0x100000L;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Multiplying by 1000 before the integer division keeps one decimal place: 1,500 MB free
        // of 4,000 MB gives 375, then 37.5. On older releases totalMem is not read and the field
        // keeps 0.0.
        availablePercent = (memInfo.availMem * 1000L / memInfo.totalMem / 10.0);
      }
    }

    double availableMb;
    double availablePercent;

    @Override
    public String toString() {
      return "ava: " + availableMb + " (" + availablePercent + "%)";
    }
  }
}
