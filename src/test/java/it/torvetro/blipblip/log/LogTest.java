/*
 * Tests for the logging and formatting helpers: AppLogger's file rotation, the day names, day
 * counts and time text from DayLabels, and the language fallback in LocaleHelper. The rotation
 * test writes a log file directly. It then clears the logger's singleton by reflection, so the
 * next call starts afresh from the existing file.
 */
package it.torvetro.blipblip.log;

import android.app.Application;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.torvetro.blipblip.settings.ConfigStore;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void logFileRotatesAtTenThousandLines() throws Exception {
        // Writes 9999 lines, one short of the limit, so the next logged line is the 10,000th.
        try (PrintWriter writer = new PrintWriter(AppLogger.getLogPath())) {
            for (int i = 1; i < 10000; i++) {
                writer.println("line " + i);
            }
        }
        // A new process: the logger counts the lines of the file it finds.
        Field instance = AppLogger.class.getDeclaredField("instance");
        // Clearing the private static instance field forces the next info call to create a new
        // logger, which counts the lines already in the file.
        instance.setAccessible(true);
        instance.set(null, null);

        // The 10,000th line fills the file without rotating it; the line after moves the full file
        // to the old path and starts a new file holding a single line.
        AppLogger.info("T", "line 10000");
        assertFalse(new File(AppLogger.getOldLogPath()).exists());
        AppLogger.info("T", "after");

        assertEquals(10000, FileUtils.countLines(AppLogger.getOldLogPath()));
        assertTrue(FileUtils.readFile(AppLogger.getOldLogPath()).trim().endsWith("line 10000"));
        assertEquals(1, FileUtils.countLines(AppLogger.getLogPath()));
        assertTrue(FileUtils.readFile(AppLogger.getLogPath()).contains("after"));
    }

    @Test
    public void dayLabelsNameTodayTomorrowAndWeekdays() {
        // clear() drops the time fields, so the reference day starts at midnight.
        Calendar wednesday = Calendar.getInstance();
        wednesday.clear();
        wednesday.set(2026, Calendar.JANUARY, 14);
        // Offsets 0 and 1 give Today and Tomorrow, and other offsets give the weekday name: two
        // days after Wednesday is Friday, and one day before is Tuesday.
        assertEquals("Today", DayLabels.getDayLabelOn(app, 0, wednesday));
        assertEquals("Tomorrow", DayLabels.getDayLabelOn(app, 1, wednesday));
        assertEquals("Friday", DayLabels.getDayLabelOn(app, 2, wednesday));
        assertEquals("Tuesday", DayLabels.getDayLabelOn(app, -1, wednesday));
    }

    @Test
    public void daysBetweenCountsAcrossTheYearEnd() {
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(2026, Calendar.DECEMBER, 30);
        Calendar second = Calendar.getInstance();
        second.clear();
        second.set(2027, Calendar.JANUARY, 2);
        // The count ignores argument order and crosses the year end: three days either way here,
        // and five days back to the 25th.
        assertEquals(3, DayLabels.daysBetween(first, second));
        assertEquals(3, DayLabels.daysBetween(second, first));
        second.set(2026, Calendar.DECEMBER, 25);
        assertEquals(5, DayLabels.daysBetween(first, second));
    }

    @Test
    public void timeLosesItsLeadingZeroOnlyWhenAsked() {
        // The 24-hour setting is forced so the output does not depend on the host's time format;
        // the boolean argument controls only the hour's leading zero.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 9);
        morning.set(Calendar.MINUTE, 5);
        assertEquals("9:05", DayLabels.formatTime(app, morning.getTimeInMillis(), true));
        assertEquals("09:05", DayLabels.formatTime(app, morning.getTimeInMillis(), false));
    }

    @Test
    public void languageFallsBackToItsBaseThenToTheDefault() {
        // A regional tag falls back to its base language, so en_GB applies plain English with no
        // country.
        LocaleHelper.setLanguage(app, "en_GB");
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("", app.getResources().getConfiguration().locale.getCountry());

        // fr is not taken: the stored choice is reset to "default" and the default locale is
        // applied.
        ConfigStore.setString(app, "language", "fr");
        LocaleHelper.setLanguage(app, "fr");
        assertEquals("default", ConfigStore.getString(app, "language"));
        assertEquals(LocaleHelper.getDefaultLocale(), app.getResources().getConfiguration().locale);

        // Arabic counts as right-to-left and English does not.
        assertTrue(LocaleHelper.isRtlLanguage("ar"));
        assertFalse(LocaleHelper.isRtlLanguage(Locale.ENGLISH.getLanguage()));
    }
}
