/*
 * Checks the decision rules of BlipController and ConfigStore under Robolectric without starting
 * the service: alarm lateness codes, foreground versus background notification, sound and
 * vibration by ringer mode, music, call and airplane blocking, the slider and volume mapping,
 * worn-device vibration and ConfigStore key checks. Each test flips one stored option or device
 * state at a time and asserts the rule after each change, so later steps depend on the ones before
 * them within the same test. Options are written through ConfigStore, and one test writes a
 * preference directly.
 */
package it.torvetro.blipblip;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.torvetro.blipblip.scheduling.AlarmScheduler;
import it.torvetro.blipblip.settings.ConfigStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Builds an alarm intent whose target time lies secondsLate seconds before now, with a
     * negative value meaning in the future, and the other buildIntent arguments set to 0 and
     * false; for example 60 puts the target one minute ago.
     */
    private static int status(long secondsLate) {
        long target = System.currentTimeMillis() - secondsLate * 1000;
        return BlipController.getAlarmStatus(
                AlarmScheduler.buildIntent(RuntimeEnvironment.getApplication(), 0, target, 0, false, false, false, false, false), false);
    }

    @Test
    public void alarmStatusTellsOnTimeEarlyAndLate() {
        // A few seconds late still counts as code 0, while a minute late gives 1 and twenty
        // minutes 3; early alarms are split too, ten seconds early giving 4 and a minute early 2.
        assertEquals(0, status(5));
        assertEquals(4, status(-10));
        assertEquals(2, status(-60));
        assertEquals(1, status(60));
        assertEquals(3, status(20 * 60));
    }

    @Test
    public void foregroundOrBackgroundNotificationFollowsTheSettings() {
        // With default settings the service runs in the foreground and no separate background
        // notification is shown.
        assertTrue(BlipController.isForegroundService(app));
        assertFalse(BlipController.isBackgroundNotification(app));

        // A dismissible notification moves the app from a foreground service to a background
        // notification.
        ConfigStore.setBoolean(app, "dismiss_notif", true);
        assertFalse(BlipController.isForegroundService(app));
        assertTrue(BlipController.isBackgroundNotification(app));

        // With the service off, the background notification disappears unless notif_always keeps
        // it.
        ConfigStore.setBoolean(app, "service", false);
        assertFalse(BlipController.isBackgroundNotification(app));
        ConfigStore.setBoolean(app, "notif_always", true);
        assertTrue(BlipController.isBackgroundNotification(app));

        // Turning notif_display off removes both kinds of notification, overriding notif_always.
        ConfigStore.setBoolean(app, "notif_display", false);
        assertFalse(BlipController.isBackgroundNotification(app));
        assertFalse(BlipController.isForegroundService(app));
    }

    @Test
    public void soundAndVibrationFollowTheRingerMode() {
        // The default volume is above zero, so sound plays; a zero volume silences it.
        assertTrue(BlipController.shouldPlaySound(app));
        ConfigStore.setFloat(app, "volume", 0f);
        assertFalse(BlipController.shouldPlaySound(app));
        ConfigStore.setFloat(app, "volume", 0.5f);

        // In silent mode sound plays only with sound_in_sm, and vib_status 1 still does not
        // vibrate.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(BlipController.shouldPlaySound(app));
        ConfigStore.setBoolean(app, "sound_in_sm", true);
        assertTrue(BlipController.shouldPlaySound(app));
        ConfigStore.setInt(app, "vib_status", 1);
        assertFalse(BlipController.shouldVibrate(app));

        // Vibrate mode blocks sound even with sound_in_sm set; it vibrates with vib_status 1, and
        // with vib_status 0 only when fvibrate_in_vm is on.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(BlipController.shouldPlaySound(app));
        assertTrue(BlipController.shouldVibrate(app));
        ConfigStore.setInt(app, "vib_status", 0);
        assertFalse(BlipController.shouldVibrate(app));
        ConfigStore.setBoolean(app, "fvibrate_in_vm", true);
        assertTrue(BlipController.shouldVibrate(app));
    }

    @Test
    public void musicCallAndAirplaneBlockOnlyWhenTheirOptionIsOn() {
        // Music and airplane mode block only once their own option is on; the call rule turns true
        // on ringing without any option being set in this test.
        shadowOf(audio).setIsMusicActive(true);
        assertFalse(BlipController.isMusicBlocking(app));
        ConfigStore.setBoolean(app, "off_during_music", true);
        assertTrue(BlipController.isMusicBlocking(app));

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertFalse(BlipController.isCallBlocking(app));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(BlipController.isCallBlocking(app));

        // Airplane mode is set through Settings.Global, which the rule reads.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertFalse(BlipController.isAirplaneBlocking(app));
        ConfigStore.setBoolean(app, "off_airplane", true);
        assertTrue(BlipController.isAirplaneBlocking(app));
    }

    @Test
    public void sliderAndVolumeMapBothWays() {
        // The mapping is not linear: half the slider gives volume 90 and 90 maps back to 0.5,
        // while 0 gives 0 and 100 gives the full slider 1.
        assertEquals(90, BlipController.sliderToVolume(app, 0.5f));
        assertEquals(0, BlipController.sliderToVolume(app, 0f));
        assertEquals(0.5f, BlipController.volumeToSlider(app, 90), 0.001f);
        assertEquals(1f, BlipController.volumeToSlider(app, 100), 0f);
    }

    @Test
    public void wornDeviceVibrationKeepsThePhoneStillUnlessAsked() {
        // Worn-device vibration with a dismissible notification keeps the phone still even with
        // vib_main_too, until the notification priority is min.
        assertTrue(BlipController.shouldVibrateNotification(app));
        ConfigStore.setBoolean(app, "vibrate_wear", true);
        ConfigStore.setBoolean(app, "dismiss_notif", true);
        assertFalse(BlipController.shouldVibrateNotification(app));
        ConfigStore.setBoolean(app, "vib_main_too", true);
        assertFalse(BlipController.shouldVibrateNotification(app));
        prefs.edit().putString("key_notification_priority", "min").commit();
        assertTrue(BlipController.shouldVibrateNotification(app));
    }

    @Test
    public void configStoreRefusesUnknownKeysAndMapsAlarmModeKeys() {
        // Every accessor must reject an unknown key with IllegalArgumentException; fail(call)
        // names the one that did not.
        String[] calls = {"string", "boolean", "int", "float", "long", "set"};
        for (String call : calls) {
            try {
                switch (call) {
                    case "string": ConfigStore.getString(app, "nope"); break;
                    case "boolean": ConfigStore.getBoolean(app, "nope"); break;
                    case "int": ConfigStore.getInt(app, "nope"); break;
                    case "float": ConfigStore.getFloat(app, prefs, "nope"); break;
                    case "long": ConfigStore.getLong(app, "nope"); break;
                    default: ConfigStore.setBoolean(app, "nope", true);
                }
                fail(call);
            } catch (IllegalArgumentException expected) {
            }
        }
        // With true, toAlarmKey appends _am for a key that has an alarm-mode variant; logs has
        // none, so it is returned unchanged with false and refused with true.
        assertEquals("max_delay_am", ConfigStore.toAlarmKey("max_delay", true));
        assertEquals("logs", ConfigStore.toAlarmKey("logs", false));
        try {
            ConfigStore.toAlarmKey("logs", true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void storedPeriodBeyondTheListMeansTheLongest() {
        // A stored period index past the list is read back as 6, the last one, which is the
        // 60-minute period.
        ConfigStore.setInt(app, "repeat", 9);
        assertEquals(6, ConfigStore.getInt(app, "repeat"));
        assertEquals(60, Period.getSelected(app).getMinutes());
    }
}
