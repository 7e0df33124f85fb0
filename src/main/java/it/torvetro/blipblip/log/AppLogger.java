/*
 * Sends log messages to logcat and, when the debug-logs preference is on, appends them to a text
 * file in the app's files directory through one lazily created instance. The level methods log to
 * logcat and then call writeEntry, while logTimed writes only to the file. A line counter, seeded
 * from the existing file, makes the current file replace the single old file at 10000 entries. A
 * failed write turns file logging off and saves a description to settings.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import it.torvetro.blipblip.BlipApplication;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.settings.ConfigStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AppLogger {

    private boolean enabled = false;

    /**
     * Starts from the file's line count and goes up by one per entry, timed fragments included,
     * even though those share a line.
     */
    private int linesWritten = 0;

    /**
     * Static, so it carries over between calls; true while a timed fragment has left its line open
     * without a newline.
     */
    private static boolean lastEntryWasTimed = false;

    private static AppLogger instance;

    /**
     * Also rotates the log if it has grown too large
     */
    protected AppLogger() {
        // The line count must be known before rotateIfNeeded reads it.
        loadSettings();
        linesWritten = FileUtils.countLines(getLogPath());
        rotateIfNeeded();
    }

    protected void rotateIfNeeded() {
        // At 10000 the old file is deleted, the current file is copied over the old path and
        // removed, and the count restarts at 0; a failed delete is only logged and the move still
        // runs.
        if (linesWritten >= 10000) {
            File f = new File(getOldLogPath());
            if (!f.delete()) {
                Log.w("LOG", "Failed to delete " + f.getAbsolutePath());
            }
            FileUtils.moveFile(getLogPath(), getOldLogPath());
            linesWritten = 0;
        }
    }

    public static AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    public static String getLogPath() {
        return new File(BlipApplication.getAppContext().getFilesDir(), "blipblip.log").getAbsolutePath();
    }

    public static String getOldLogPath() {
        return new File(BlipApplication.getAppContext().getFilesDir(), "blipblip.log.old").getAbsolutePath();
    }

    public static void debug(String tag, String message) {
        AppLogger logger = AppLogger.getInstance();
        Log.d(tag, message);
        logger.writeEntry(tag, Log.DEBUG, message, false);
    }

    public static void verbose(String tag, String message) {
        // Logcat only, never the file, and messages tagged SMP are dropped entirely.
        if (!tag.equals("SMP")) {
            Log.v(tag, message);
        }
    }

    public static void info(String tag, String message) {
        AppLogger logger = AppLogger.getInstance();
        Log.i(tag, message);
        logger.writeEntry(tag, Log.INFO, message, false);
    }

    public static void warn(String tag, String message) {
        AppLogger logger = AppLogger.getInstance();
        Log.w(tag, message);
        logger.writeEntry(tag, Log.WARN, message, false);
    }

    public static void error(String tag, String message) {
        AppLogger logger = AppLogger.getInstance();
        Log.e(tag, message);
        logger.writeEntry(tag, Log.ERROR, message, false);
    }

    public static void logTimed(String tag, String message) {
        AppLogger.getInstance().writeEntry(tag, Log.DEBUG, message, true);
    }

    /**
     * Synchronized so that rotation, the append and the counter update from different threads do
     * not interleave; the file is reopened in append mode on each call.
     */
    private synchronized void writeEntry(String tag, int level, String message, boolean timestampOnly) {
        if (enabled) {
            rotateIfNeeded();
            File file = new File(getLogPath());

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {

                String toWrite;
                Calendar calendar = Calendar.getInstance();
                // A normal entry after timed fragments first closes their open line.
                if (lastEntryWasTimed && !timestampOnly) {
                    writer.newLine();
                }
                if (timestampOnly) {
                    // Timed fragments look like "07:42 message;" with no newline, so consecutive
                    // ones run together on one line.
                    toWrite = new SimpleDateFormat("mm:ss" , Locale.US)
                            .format(calendar.getTime()) + " " + message + ";";
                } else {
                    // Day/month/year, then kk:mm:ss.SSS (kk gives hours 1 to 24), then the numeric
                    // Log level (3 for DEBUG), a slash, the tag, a colon and the message.
                    toWrite = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss.SSS", Locale.US)
                            .format(calendar.getTime()) + " " + Integer.toString(level) + "/" + tag + ": " + message;
                }

                lastEntryWasTimed = timestampOnly;

                writer.append(toWrite);
                if (!timestampOnly) {
                    writer.newLine();
                }
                writer.close();
            } catch (IOException e) {
                Log.e(tag, "Error writing to log", e);
                Context c = BlipApplication.getAppContext();
                // Stays off until loadSettings runs again, for example through reloadSettings.
                enabled = false;
                recordFailure(c, file, e.getMessage());
                Log.w(tag, "Disabled logs", e);
            }
            linesWritten++;
        }
    }

    private void recordFailure(Context c, File f, String message) {

        Log.e("LOG", "Recording log failure");

        ConfigStore.setString(c, "log_fail",
                f.toString() + " message: " + message);
    }

    /**
     * Load log settings
     */
    private void loadSettings() {
        Context context = BlipApplication.getAppContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean debugLogsDefault = context.getResources().getBoolean(R.bool.debug_logs_default);
        try {
            // getBoolean throws ClassCastException when the stored value is not a boolean; logging
            // is then turned on and true is stored under the logs key.
            enabled = settings.getBoolean(context.getString(R.string.key_debug_logs), debugLogsDefault);
        } catch (ClassCastException e) {
            enabled = true;
            ConfigStore.setBoolean(context, settings, "logs", enabled);
        }

        Log.d("LOG", "Log " + ((enabled) ? "enabled" : "disabled"));
    }

    public static String getStackTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * Call after the debug-logs preference changes; this also re-enables file logging after a
     * write failure if the preference is on.
     */
    public static void reloadSettings() {
        AppLogger.getInstance().loadSettings();
    }
}
