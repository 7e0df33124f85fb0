/*
 * File helpers used by the logger and the feedback email: copy-then-delete moves, counting and
 * reading lines, writing a whole string, and locating files in the app's files directory. Failures
 * are logged through AppLogger or logcat. Only writeFile rethrows, which lets callers fall back to
 * inlining the data.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies and then deletes the source, so it also works where a rename can't. Any failure is
     * only logged.
     */
    public static void moveFile(String oldFile, String newFile) {
        // Opening the output truncates any existing target, so the target is replaced, not
        // appended to.
        try (InputStream in = new FileInputStream(oldFile);
             OutputStream out = new FileOutputStream(newFile)) {

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            // The source is deleted only after the whole copy has succeeded; an exception before
            // this point leaves it in place.
            if (!new File(oldFile).delete()) {
                AppLogger.warn("LOG", "Failed deleting file " + oldFile);
            }

        } catch (Exception e) {
            AppLogger.error("LOG", e.getMessage());
        }
    }

    /**
     * A missing or unreadable file counts as 0 lines.
     */
    public static int countLines(String filename) {
        int count = 0;
        File file = new File(filename);
        // Logs through android.util.Log directly, because this runs inside the AppLogger
        // constructor before the instance exists.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // A last line without a trailing newline is counted too; an empty file gives 0.
            while ((reader.readLine()) != null) {
                count++;
            }
        } catch (IOException e) {
            // error or file not yet present
            Log.w("Fi", "Failed to count lines: " + e.getMessage());
            count = 0;
        }
        return count;
    }

    public static String readFile(String filename) {
        File file = new File(filename);
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Lines are rejoined with '\n', so every line ends with a newline and CRLF endings
            // become LF; on failure, whatever was read so far is returned.
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            reader.close();
        } catch (IOException e) {
            AppLogger.warn("Fi", "Failed to read file contents " + filename);
        }
        return text.toString();
    }

    /**
     * Write file to file.
     * @param file the recipient
     * @param contents the data to write
     * @throws IOException if writing fails
     */
    public static void writeFile(File file, String contents) throws IOException {
        // FileWriter without the append flag replaces the existing contents.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(contents);
            writer.close();
        } catch (IOException e) {
            AppLogger.error("Fi", "Failed to write log file for sending" + e.getMessage());
            // Rethrown after logging so that FeedbackEmail can put the report in the body instead.
            throw e;
        }
    }

    public static File getFileInFilesDir(Context context, String filename) {
        return new File(context.getFilesDir(), filename);
    }
}
