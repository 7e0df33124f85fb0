package it.torvetro.blipblip;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of the phone that Robolectric leaves to the test (the memory figures the app
 * logs, the length of every sound it plays), and finds what the app set up.
 */
public class Device {

    /** Media players the app created, oldest first. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The list and listeners are static and outlive a single test, so each test calls this first.
     */
    public static void prepare() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 1 GiB available out of 4 GiB total. The long literals are needed because 4 * 1024^3 =
        // 4294967296 overflows an int.
        memoryInfo.availMem = 1024L * 1024 * 1024;
        memoryInfo.totalMem = 4L * 1024 * 1024 * 1024;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memoryInfo);

        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every sound lasts 150 ms and prepares with no delay.
                return new ShadowMediaPlayer.MediaInfo(150, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // Players are recorded in creation order, so the last one is the newest.
                players.add(player);
            }
        });
    }

    public static void idle() {
        // Runs the main-looper tasks that are already due. It does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service start the app asked for last, or null; earlier ones are dropped. */
    public static Intent lastStartedService() {
        Intent last = null;
        Intent next;
        // Each call removes a start from the queue, so this drains the queue and later calls start
        // from empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            last = next;
        }
        return last;
    }

    /** The alarm set for the given receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Only the first alarm whose intent targets the receiver's class is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The first view of the given type in a view tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and checks a parent before its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
