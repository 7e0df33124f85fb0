/*
 * Keeps the application context in a static field for callers without a Context, and reacts to
 * low-memory and trim callbacks. When the low_mem_restart setting is on it schedules a restart,
 * and either way it logs a memory snapshot.
 */
package it.torvetro.blipblip;

import android.app.Application;
import android.content.Context;

import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.MemoryStats;
import it.torvetro.blipblip.settings.ConfigStore;

public class BlipApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate runs, getAppContext returns null.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        boolean restartOnLowMem = ConfigStore.getBoolean(this, "low_mem_restart");
        // A low-memory callback schedules the restart 3300000 ms (55 minutes) ahead. With the
        // setting off, restart stays empty and only the flag and snapshot are logged.
        String restart = restartOnLowMem ? RestartScheduler.scheduleRestart(this, "low mem", 3300000L) : "";
        AppLogger.warn("BA", restartOnLowMem + " low mem " + new MemoryStats.MemorySnapshot(appContext) + " " + restart);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trim-triggered restarts use a shorter delay, 1500000 ms (25 minutes). Lower trim levels
        // are logged but schedule nothing.
        boolean restartOnLowMem = ConfigStore.getBoolean(this, "low_mem_restart");
        // only levels from TRIM_MEMORY_RUNNING_LOW upward schedule a restart
        String restart = restartOnLowMem && level >= TRIM_MEMORY_RUNNING_LOW ? RestartScheduler.scheduleRestart(this, "trim " + level, 1500000L) : "";
        AppLogger.warn("BA", restartOnLowMem + " trim mem " + level + " " + new MemoryStats.MemorySnapshot(appContext) + " " + restart);
    }
}
