/*
 * Runs the blip service end to end under Robolectric. setUp resets the fake device and stored
 * preferences. scheduleDueAlarm sets a one-minute alarm due within seconds, and deliver waits for
 * it, fires its pending intent and starts the service from the start request that firing queued.
 * Tests then inspect the shared Device.players list, the notification with id 2 and the alarm now
 * held for BlipActionReceiver, or they drive the notification's action buttons, the music rule and
 * a scheduled playback error. Because deliver sleeps in real time, the alarm tests each take up to
 * a couple of seconds.
 */
package it.torvetro.blipblip;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.FileUtils;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlipServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Must run before anything plays: it clears players left by an earlier test, records every
        // new MediaPlayer in Device.players and gives each sound a 150 ms duration.
        Device.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Background notification: the service is not kept.
        prefs.edit().putBoolean("key_keep_service", false).commit();
    }

    /**
     * Looks the alarm up by the receiver class its pending intent targets, so it is null once that
     * alarm is cancelled.
     */
    private static ShadowAlarmManager.ScheduledAlarm blipAlarm() {
        return Device.alarmFor(BlipActionReceiver.class);
    }

    /**
     * Schedules a blip a second or two ahead, on a one-minute period shifted by the time offset.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduleDueAlarm() {
        // The offset is the current second plus two, wrapped into 0..59, so the next one-minute
        // tick lands a second or two ahead; for example at second 59 the offset becomes 1, the
        // start of the next minute.
        int second = Calendar.getInstance().get(Calendar.SECOND);
        prefs.edit().putInt("selectedPeriodItem", 0)
                .putString("key_pref_time_offset", String.valueOf((second + 2) % 60)).commit();
        // scheduleNextAlarm reads the period and offset just committed, which is why the commit
        // comes first.
        BlipController.scheduleNextAlarm();
        return blipAlarm();
    }

    /**
     * Waits for the alarm, delivers it as AlarmManager would and runs the service start it caused,
     * which it returns.
     */
    private Intent deliver(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sleeping until 50 ms past the trigger time means the alarm is delivered slightly late,
        // never early.
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait + 50);
        }
        // Drains the service starts queued so far, so the one read after send() is the start this
        // alarm caused.
        Device.lastStartedService();
        // Sends the alarm's pending intent as AlarmManager would; idling the main looper lets the
        // receiver run and queue its service start.
        alarm.operation.send();
        Device.idle();
        Intent service = Device.lastStartedService();
        // Robolectric does not start services itself, so the service is built from the captured
        // intent and taken through onCreate and onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(BlipService.class, service).create().startCommand(0, 1);
        // Runs the work the service posted to the main looper, such as playback and the
        // notification update.
        Device.idle();
        return service;
    }

    private Notification notification() {
        // The service posts its status notification under id 2; this returns null when nothing was
        // posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    @Test
    public void firedAlarmBlipsNotifiesAndSchedulesTheNextOne() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleDueAlarm();
        // Confirms the alarm is due within two seconds, so deliver will not sleep for a whole
        // minute.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 2000);

        Intent service = deliver(alarm);

        assertEquals("action_play", service.getAction());
        // The newest player is the one created for this blip.
        assertTrue(Device.players.get(Device.players.size() - 1).isPlaying());
        Notification notification = notification();
        assertEquals("BlipBlip", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Next notification"));
        // The next tick, a minute on, less the lateness just observed (delay prevention).
        long step = blipAlarm().triggerAtTime - alarm.triggerAtTime;
        // deliver fires about 50 ms late, and the scheduler takes that lateness off the next step;
        // for example 60 000 − 50 = 59 950 ms, which lies inside (59 000, 60 000].
        assertTrue(String.valueOf(step), step > 59 * 1000 && step <= 60 * 1000);
    }

    @Test
    public void inQuietHoursTheAlarmStaysSilentAndTheNextOneFollowsThem() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleDueAlarm();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.HOUR_OF_DAY, -1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.HOUR_OF_DAY, 1);
        // Times are stored as hour:minute without zero padding, so 9:05 is written "9:5"; the
        // window runs from an hour before now to an hour after, so the due alarm falls inside it.
        prefs.edit().putBoolean("key_quiet_hours", true)
                .putString("key_quiet_time_start", from.get(Calendar.HOUR_OF_DAY) + ":" + from.get(Calendar.MINUTE))
                .putString("key_quiet_time_end", to.get(Calendar.HOUR_OF_DAY) + ":" + to.get(Calendar.MINUTE)).commit();

        deliver(alarm);

        // In quiet hours no player is created and no notification is posted.
        assertTrue(Device.players.isEmpty());
        assertNull(notification());
        // The stored end time has no seconds, so the comparison is made at whole-minute precision.
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);
        // The next alarm must not come before the quiet window ends.
        assertTrue(blipAlarm().triggerAtTime >= to.getTimeInMillis());
    }

    @Test
    public void notificationButtonsDisableEnableAndPlay() throws Exception {
        // The boot broadcast makes the app post its notification with its action buttons.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        Notification.Action[] actions = notification().actions;
        assertEquals("Disable", actions[0].title.toString());
        assertEquals("Play", actions[1].title.toString());

        // Disable must both store the service as off and cancel the pending alarm.
        actions[0].actionIntent.send();
        Device.idle();
        assertFalse(ConfigStore.getBoolean(app, "service"));
        assertNull(blipAlarm());

        // The notification built with false is the variant whose first action is Enable; it is
        // sent from this built copy.
        Notification.Action enable = BlipService.buildNotification(app, false).actions[0];
        assertEquals("Enable", enable.title.toString());
        enable.actionIntent.send();
        Device.idle();
        assertTrue(ConfigStore.getBoolean(app, "service"));
        assertNotNull(blipAlarm());

        // Drains earlier starts so the check below sees only the one Play caused.
        Device.lastStartedService();
        actions[1].actionIntent.send();
        Device.idle();
        // Play asks the service to sound with the test_sound action.
        assertEquals("test_sound", Device.lastStartedService().getAction());
    }

    @Test
    public void musicBlocksTheBlipWithAToast() {
        // Music blocks only when both the option is on and the audio manager reports music active.
        ConfigStore.setBoolean(app, "off_during_music", true);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);

        Intent test = new Intent(app, BlipService.class).setAction("test_sound");
        // The service is started directly, with no alarm involved, so only the music rule decides.
        Robolectric.buildService(BlipService.class, test).create().startCommand(0, 1);

        // No player is created, and the refusal is shown to the user as a toast.
        assertTrue(Device.players.isEmpty());
        assertEquals("No blip: music is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaybackErrorReachesTheServiceWhichStops() {
        // Replaces the provider set in Device.prepare: each sound is still 150 ms long but reports
        // an unknown media error 10 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(150, 0);
                info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return info;
            }
        });

        Intent test = new Intent(app, BlipService.class).setAction("test_sound");
        ServiceController<BlipService> service = Robolectric.buildService(BlipService.class, test).create().startCommand(0, 1);
        Device.idle();
        // Advancing the main looper by 100 ms passes the 10 ms error offset, so the player's error
        // listener runs.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // The error is written to the AppLogger file, which the test reads back.
        assertTrue(FileUtils.readFile(AppLogger.getLogPath()).contains("on error after playing sound"));
        // After the error the service has called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
