/*
 * Maps short internal config names such as "max_delay" or "qhours" to preference keys held as
 * string resources, and reads and writes typed values under those keys in SharedPreferences, with
 * per-key defaults taken mostly from resources. Most getters and setters come in pairs: one
 * overload takes only a Context and uses the default shared preferences, and the other takes the
 * SharedPreferences explicitly. getKeyResId is the central name table that getPrefKeyName and the
 * generic setters go through, while some getters resolve their resource ids directly. Names not
 * handled by a method raise IllegalArgumentException. toAlarmKey selects the alarm-mode variant of
 * the delay counters, and the describe methods build one-line diagnostic summaries of the current
 * settings.
 */
package it.torvetro.blipblip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.Period;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.log.LocaleHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every member is static, and the only state shared between calls is the constant log tag, so
 * callers need nothing more than a Context to use it.
 */
public class ConfigStore {

    /**
     * Tag for the verbose "Config change" lines that the setters write through AppLogger.
     */
    private static final String LOG_TAG = "Con";

    /**
     * Change a configuration value in the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param configKey Key of the config
     * @param value New value for the configuration
     */
    public static void setString(final Context context, final String configKey, final String value) {
        // Uses the default shared preferences of the context, the same store the other
        // Context-only overloads use, so values written here are seen by them.
        setString(context, PreferenceManager.getDefaultSharedPreferences(context), configKey, value);
    }

    /**
     * Change a configuration value in the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param prefs Preferences to use
     * @param value New value for the configuration
     * @param configKey Key of the config
     */
    public static void setString(final Context context, final SharedPreferences prefs, final String configKey, final String value) {
        final SharedPreferences.Editor ed = prefs.edit();
        // getPrefKeyName throws for any name missing from getKeyResId, so an unknown configKey
        // fails before apply and the opened editor is dropped with nothing written.
        ed.putString(getPrefKeyName(context, configKey), value);
        // apply makes the new value visible to later reads on this SharedPreferences at once and
        // writes it to disk in the background, so the call does not wait for storage.
        ed.apply();

        // Logs the short config name rather than the resolved resource key, so log lines match the
        // names used in code and in the describe output.
        AppLogger.verbose(LOG_TAG, "Config change " + configKey + ": " + value);
    }

    /**
     * Invariably read a string configuration value from the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param configKey Key of the config
     * @return Current value for the config
     */
    public static String getString(final Context context, final String configKey) {
        return getString(context, PreferenceManager.getDefaultSharedPreferences(context), configKey);
    }

    /**
     * Invariably read a string configuration value from the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param prefs Preferences to use
     * @param configKey Key of the config
     * @return Current value for the config
     */
    public static String getString(final Context context, final SharedPreferences prefs, final String configKey) {
        // Resolves keys itself with context.getString instead of going through getKeyResId, so
        // only the names listed here are accepted; "qhours", for example, is in the key table but
        // throws here because it is read as a boolean.
        switch (configKey) {
            case "offset":
                return prefs.getString(context.getString(R.string.key_pref_time_offset), context.getResources().getString(R.string.pref_time_offset_default));
            case "random":
                return prefs.getString(context.getString(R.string.key_random), context.getResources().getString(R.string.pref_random_default));
            case "hours_from":
                return prefs.getString(context.getString(R.string.key_quiet_time_start), context.getResources().getString(R.string.default_quiet_time_start));
            case "hours_to":
                return prefs.getString(context.getString(R.string.key_quiet_time_end), context.getResources().getString(R.string.default_quiet_time_end));
            case "qdays":
                // An absent entry reads as the empty string rather than a resource default, so
                // callers must handle "" as no quiet days selected.
                return prefs.getString(context.getString(R.string.key_quiet_days), "");
            case "stream":
                return prefs.getString(context.getString(R.string.key_pref_audio_stream), context.getResources().getString(R.string.stream_default));
            case "log_fail":
                // Also defaults to the empty string when nothing has been stored.
                return prefs.getString(context.getString(R.string.key_log_fail), "");
            case "notif_prio":
                return prefs.getString(context.getString(R.string.key_notification_priority), context.getResources().getString(R.string.default_notification_priority));

            case "next_notif_time":
                // When no next time has been stored, the literal "?" is returned in place of a
                // resource default.
                return prefs.getString(context.getString(R.string.key_next_notification_time), "?");
            case "language":
                // Unlike the other cases, the default is read with context.getString rather than
                // through getResources, which returns the same string resource.
                return prefs.getString(context.getString(R.string.key_language), context.getString(R.string.default_language_setting));
            default:
                throw new IllegalArgumentException("Unknown config: " + configKey);
        }
    }


    /**
     * Maps each short config name to the string resource whose text is the real SharedPreferences
     * key; for example "aggr_sched_am" gives R.string.key_aggr_schedules_num_am. A name must be
     * added here before any setter or getPrefKeyName can store or read it. Any other name,
     * including "repeat", throws IllegalArgumentException.
     */
    public static int getKeyResId(final String key) {
        switch (key) {
        case "qdays":
            return R.string.key_quiet_days;
        case "qhours":
            return R.string.key_quiet_hours;
        case "hours_from":
            return R.string.key_quiet_time_start;
        case "hours_to":
            return R.string.key_quiet_time_end;
        case "offset":
            return R.string.key_pref_time_offset;
        case "random":
            return R.string.key_random;
        case "sound":
            return R.string.key_selected_sound;
        case "vibration":
            return R.string.key_vibrate_item;
        case "next_notif_time":
            return R.string.key_next_notification_time;
        case "next_notif_day":
            return R.string.key_next_notification_day_offset;
        case "sound_in_sm":
            return R.string.key_sound_in_silent_mode;
        case "vibrate_in_sm":
            return R.string.key_vibrate_in_silent_mode;
        case "screen_in_sm":
            return R.string.key_force_screen_in_silent_mode;
        case "sound_in_vm":
            return R.string.key_sound_in_vibrate_mode;
        case "vibrate_in_vm":
            return R.string.key_vibrate_in_vibrate_mode;
        case "fvibrate_in_vm":
            return R.string.key_force_vibrate_in_vibrate_mode;
        case "screen_in_vm":
            return R.string.key_force_screen_in_vibrate_mode;
        case "show_toasts":
            return R.string.key_toast_notifications;
        case "vol_fix":
            return R.string.key_low_volume_fix;
        case "old_play":
            return R.string.key_old_playback_mode;
        case "rec_play":
            return R.string.key_recover_playback_error;
        case "alarm_mode":
            return R.string.key_notif_as_alarm;
        case "auto_alarm":
            return R.string.key_auto_notif_as_alarm;
        case "logs":
            return R.string.key_debug_logs;
        case "log_fail":
            return R.string.key_log_fail;
        case "notif_display":
            return R.string.key_notification_display;
        case "notif_always":
            return R.string.key_notification_always;
        case "keep_service":
            return R.string.key_keep_service;
        case "foreground_service":
            return R.string.key_foreground_service;
        case "low_mem_restart":
            return R.string.key_low_mem_restart;
        case "aggr_delay":
            return R.string.key_aggressive_delay_prevention;
        case "prevent_delay":
            return R.string.key_active_delay_prevention;
        case "notif_prio":
            return R.string.key_notification_priority;
        case "ignore_delayed":
            return R.string.key_pref_ignore_delayed;
        case "audio_focus":
            return R.string.key_audio_focus;
        case "audio_focus_dont_duck":
            return R.string.key_audio_focus_dont_duck;
        case "off_during_music":
            return R.string.key_while_music;
        case "off_during_call":
            return R.string.key_while_phonecall;
        case "off_airplane":
            return R.string.key_off_airplane;
        case "stream":
            return R.string.key_pref_audio_stream;

        // "inst" is read only through getLong, which returns 0 when it was never set.
        case "inst":
            return R.string.key_install_timestamp;

        case "service":
            return R.string.key_service_enabled;
        case "dismiss_notif":
            return R.string.key_dismissible_notification;
        case "vibrate_wear":
            return R.string.key_vibrate_wear;
        case "vib_main_too":
            return R.string.key_vibrate_on_main_device;

        case "screen":
            return R.string.key_light_up_screen;
        case "allow_while_idle":
            return R.string.key_allow_while_idle;

        case "volume":
            return R.string.key_volume;
        case "vib_status":
            return R.string.key_vibrate;



        case "late_notif":
            return R.string.key_show_late_notif_dialog;
        case "late_occurred":
            return R.string.key_late_notif_occurred;
		case "dis_ps_warn":
			return R.string.key_disable_power_saving_warning;

		case "max_delay":
			return R.string.key_max_delay;
		case "max_obs_delay":
			return R.string.key_max_observed_delay;
            case "max_obs_dozing":
                return R.string.key_max_dozing;

        case "max_delay_am":
            return R.string.key_max_delay_am;
        case "max_obs_delay_am":
            return R.string.key_max_observed_delay_am;
            case "max_obs_dozing_am":
                return R.string.key_max_dozing_am;

        case "aggr_sched":
            return R.string.key_aggr_schedules_num;
        case "aggr_sched_am":
            return R.string.key_aggr_schedules_num_am;

        case "language":
            return R.string.key_language;

        default:
            throw new IllegalArgumentException("Unknown config: " + key);
        }
    }

    /**
     * Turns a short name into the stored key in two steps; for "max_delay", getKeyResId returns
     * R.string.key_max_delay and context.getString returns that resource's text, which is the name
     * the value is stored under.
     */
    public static String getPrefKeyName(final Context context, final String key) {
        return context.getString(getKeyResId(key));
    }

    /**
     * Thin wrapper over context.getString, used by the getters that already hold a resource id.
     */
    public static String getResourceString(final Context context, final int keyResId) {
    	return context.getString(keyResId);
    }

    /**
     * Read an integer configuration value from the default SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param configKey Key of the config
     * @return Current value for the config
     */
    public static int getInt(final Context context, final String configKey) {
        // Reads from the default shared preferences; "repeat" is the one case that does not use
        // the preferences passed on.
        return getInt(context, PreferenceManager.getDefaultSharedPreferences(context), configKey);
    }

    public static int getInt(final Context context, final SharedPreferences prefs, final String key) {
        // Only the names listed here are read as ints; a name that is in getKeyResId but stored
        // with another type, such as "volume", falls through to the exception.
        switch (key) {
        case "next_notif_day":
            // All four of these cases default to 0 when the entry is absent.
            return prefs.getInt(getResourceString(context, R.string.key_next_notification_day_offset), 0);
        case "sound":
            return prefs.getInt(getResourceString(context, R.string.key_selected_sound), 0);
        case "vibration":
            return prefs.getInt(getResourceString(context, R.string.key_vibrate_item), 0);

        case "vib_status":
            return prefs.getInt(getResourceString(context, R.string.key_vibrate), 0);

        case "max_delay":
            // For the delay and dozing counters the case label is passed on as is, so
            // getPrefKeyName resolves the key through the same table the setters use, and an
            // absent entry reads as 0.
            return prefs.getInt(getPrefKeyName(context, key), 0);
        case "max_delay_am":
            return prefs.getInt(getPrefKeyName(context, key), 0);
        case "max_obs_delay":
            return prefs.getInt(getPrefKeyName(context, key), 0);
        case "max_obs_delay_am":
            return prefs.getInt(getPrefKeyName(context, key), 0);
        case "max_obs_dozing":
            return prefs.getInt(getPrefKeyName(context, key), 0);
        case "max_obs_dozing_am":
            return prefs.getInt(getPrefKeyName(context, key), 0);
        case "aggr_sched":
            // Both scheduling counts default to 12 when nothing has been stored, in normal and in
            // alarm mode alike.
            return prefs.getInt(getPrefKeyName(context, key), 12);
        case "aggr_sched_am":
            return prefs.getInt(getPrefKeyName(context, key), 12);

        case "repeat":
            // Delegated to Period with only the context, so the prefs argument is not used for
            // this case.
            return Period.getSelectedIndex(context);

        default:
            throw new IllegalArgumentException("Unknown config: " + key);
        }
    }

    /**
     * Change a configuration value in the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param configKey Key of the config
     * @param value New value for the configuration
     */
    public static void setInt(final Context context, final String configKey, final int value) {
        // Writes to the default shared preferences, the same store read by the Context-only getInt
        // overload.
        setInt(context, PreferenceManager.getDefaultSharedPreferences(context), configKey, value);
    }

    /**
     * Change a configuration value in the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param prefs Preferences to use
     * @param configKey Key of the config
     * @param value New value for the configuration
     */
    public static void setInt(final Context context, final SharedPreferences prefs, final String configKey, final int value) {
        final SharedPreferences.Editor ed;
        // "repeat" is not in getKeyResId, so it has to be handled before the generic branch, which
        // would otherwise throw while resolving the key.
        switch (configKey) {
            case "repeat":
                // Period stores the index itself in the given prefs; this path writes no verbose
                // log line.
                Period.saveSelectedIndex(prefs, value);
                break;

            default: {
                ed = prefs.edit();
                // The key is resolved through getKeyResId, so an unknown name throws before
                // anything is put into the editor.
                ed.putInt(getPrefKeyName(context, configKey), value);
                // As with the other setters, apply updates the in-memory value at once and
                // persists it in the background.
                ed.apply();

                AppLogger.verbose(LOG_TAG, "Config change " + configKey + ": " + value);
                break;
            }
        }
    }

    /**
     * Returns the name to use for the current mode. With alarmMode false any k comes back
     * unchanged, even a name no getter knows. With alarmMode true, "max_delay" becomes
     * "max_delay_am", and likewise for "max_obs_delay", "max_obs_dozing" and "aggr_sched".
     */
    public static String toAlarmKey(final String k, final boolean alarmMode) {
        String key = k;
        if (alarmMode) {
            switch (k) {
                case "max_delay":
                    key = "max_delay_am";
                    break;
                case "max_obs_delay":
                    key = "max_obs_delay_am";
                    break;
                case "aggr_sched":
                    key = "aggr_sched_am";
                    break;

                case "max_obs_dozing":
                    key = "max_obs_dozing_am";
                    break;

                default:
                    // In alarm mode only the four base names are accepted; passing an already
                    // suffixed name such as "max_delay_am", or any other key, throws rather than
                    // returning the input.
                    throw new IllegalArgumentException("Unsupported config " + k);
            }
        }
        return key;
    }


    /**
     * Only "volume" is a float config. Its default comes from BlipController.getDefaultVolume and
     * is computed on each call while the entry is absent.
     */
    public static float getFloat(final Context context, final SharedPreferences prefs, final String key) {
        switch (key) {
        case "volume":
            return prefs.getFloat(getPrefKeyName(context, key), BlipController.getDefaultVolume(context));

        default:
            throw new IllegalArgumentException("Unknown config: " + key);
        }
    }

    public static void setFloat(final Context context, final String configKey, final float value) {
        // Context-only overload writing to the default shared preferences.
        setFloat(context, PreferenceManager.getDefaultSharedPreferences(context), configKey, value);
    }

    public static void setFloat(final Context context, final SharedPreferences prefs, final String configKey, final float value) {
        final SharedPreferences.Editor ed = prefs.edit();
        // The key is resolved through getKeyResId, so any name in that table is accepted here, not
        // only "volume".
        ed.putFloat(getPrefKeyName(context, configKey), value);
        ed.apply();

        AppLogger.verbose(LOG_TAG, "Config change " + configKey + ": " + value);
    }

    /**
     * Only "inst" is read as a long, and it defaults to 0 when it was never stored.
     */
    public static long getLong(final Context context, final SharedPreferences prefs, final String key) {
        switch (key) {
        case "inst":
            return prefs.getLong(getPrefKeyName(context, key), 0);

        default:
            throw new IllegalArgumentException("Unknown config: " + key);
        }
    }

    public static long getLong(final Context context, final String configKey) {
        // Reads from the default shared preferences.
        return getLong(context, PreferenceManager.getDefaultSharedPreferences(context), configKey);
    }

    /**
     * Has no overload taking explicit prefs, so longs are always written to the default shared
     * preferences.
     */
    public static void setLong(final Context context, final String configKey, final long value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor ed = prefs.edit();
        // The name is resolved through getKeyResId, so an unknown configKey throws before anything
        // is written.
        ed.putLong(getPrefKeyName(context, configKey), value);
        ed.apply();

        AppLogger.verbose(LOG_TAG, "Config change " + configKey + ": " + value);
    }

    /**
     * Keyed by the preference-key resource id rather than by short name; only
     * R.string.key_low_volume_fix has a default here, and any other id throws.
     */
    public static boolean getDefaultBool(final Context context, final int prefKeyId) {
        switch (prefKeyId) {
        case R.string.key_low_volume_fix:
            return context.getResources().getBoolean(R.bool.default_low_volume_fix);

        default:
            throw new IllegalArgumentException("Unknown bool key: " + prefKeyId);
        }
    }

    /**
     * Invariably read a boolean configuration value from the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param configKey Key of the config
     * @return Current value for the config
     */
    public static Boolean getBoolean(final Context context, final String configKey) {
        // Reads from the default shared preferences.
        return getBoolean(context, PreferenceManager.getDefaultSharedPreferences(context), configKey);
    }

    /**
     * Invariably read a boolean configuration value from the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param prefs Preferences to use
     * @param configKey Key of the config
     * @return Current value for the config
     */
    public static Boolean getBoolean(final Context context, final SharedPreferences prefs, final String configKey) {
        // The key is resolved before the switch, so a name missing from getKeyResId throws there.
        // A name that is in the table but not listed below, such as "sound", throws from the
        // default branch instead, with the same message.
        final int keyId = getKeyResId(configKey);
        final String key = getResourceString(context, keyId);

        switch (configKey) {
            case "qhours":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_quiet_hours));
            case "sound_in_sm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.sound_in_silent_mode));
            case "vibrate_in_sm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.vibrate_in_silent_mode));
            case "screen_in_sm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.force_screen_in_silent_mode));
            case "sound_in_vm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.sound_in_vibrate_mode));
            case "vibrate_in_vm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.vibrate_in_vibrate_mode));
            case "fvibrate_in_vm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.force_vibrate_in_vibrate_mode));
            case "screen_in_vm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.force_screen_in_vibrate_mode));

            case "vib_status":
                // The fallback here is the debug-log resource default, the same one used for
                // "logs" below.
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.debug_logs_default));
            case "show_toasts":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_toast_notifications));
            case "vol_fix":
                // The default comes through getDefaultBool using the resource id resolved above,
                // the only case that looks its default up by id.
                return prefs.getBoolean(key, getDefaultBool(context, keyId));
            case "old_play":
                // "old_play" and "rec_play" both default to false without a resource.
                return prefs.getBoolean(key, false);
            case "rec_play":
                return prefs.getBoolean(key, false);
            case "low_mem_restart":
                // The fallback here is the toast-notification resource default, the same one used
                // for "show_toasts".
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_toast_notifications));
            case "ignore_delayed":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_pref_ignore_delayed));
            case "alarm_mode":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.notif_as_alarm_default));
            case "auto_alarm":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.auto_notif_as_alarm_default));
            case "logs":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.debug_logs_default));
            case "notif_display":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_notification_display));
            case "notif_always":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_notification_always));
            case "keep_service":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_keep_service));
            case "foreground_service":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_foreground_service));
            case "aggr_delay":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_aggressive_delay_prevention));
            case "prevent_delay":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_active_delay_prevention));

            case "off_during_music":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_while_music));
            case "off_during_call":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_while_phonecall));
            case "off_airplane":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_off_airplane));
            case "service":
                // The service flag defaults to the literal true, so it reads as enabled until
                // something stores false.
                return prefs.getBoolean(key, true);

            case "dismiss_notif":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_dismissible_notification));
            case "vibrate_wear":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_vibrate_wear));
            case "vib_main_too":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_vibrate_on_main_device));

            case "screen":
                // Defaults to false without a resource.
                return prefs.getBoolean(key, false);
            case "allow_while_idle":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.allow_while_idle_default));

            case "audio_focus":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_audio_focus));
            case "audio_focus_dont_duck":
                return prefs.getBoolean(key, context.getResources().getBoolean(R.bool.default_audio_focus_dont_duck));

            // The late-notification flags and the power-saving warning flag all default to false.
            case "late_notif":
                return prefs.getBoolean(key, false);
            case "late_occurred":
                return prefs.getBoolean(key, false);
            case "dis_ps_warn":
                return prefs.getBoolean(key, false);

            default:
                throw new IllegalArgumentException("Unknown config: " + configKey);
        }
    }

    /**
     * Change a configuration value in the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param configKey Key of the config
     * @param value New value for the configuration
     */
    public static void setBoolean(final Context context, final String configKey, final Boolean value) {
        // Writes to the default shared preferences used by the Context-only getBoolean.
        setBoolean(context, PreferenceManager.getDefaultSharedPreferences(context), configKey, value);
    }

    /**
     * Change a configuration value in the SharedPreferences storage
     * @param context Context to access SharedPreferences and configuration fields
     * @param prefs Preferences to use
     * @param value New value for the configuration
     * @param configKey Key of the config
     */
    public static void setBoolean(final Context context, final SharedPreferences prefs, final String configKey, final Boolean value) {
        final SharedPreferences.Editor ed = prefs.edit();
        // The Boolean is unboxed for putBoolean, so a null value fails with a NullPointerException
        // before apply; unlike the other setters, this one writes no verbose log line.
        ed.putBoolean(getPrefKeyName(context, configKey), value);
        ed.apply();
    }

    /**
     * @param context Context to access configuration fields
     * @return Core configurations
     */
    public static String describeCore(final Context context) {
        // Builds one line of "name: value; " pairs, starting with two spaces, from a single
        // preferences instance, followed by the current local time.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = "";

        // The first entry is a fixed literal, not a value read from preferences.
        str = str.concat("  v: c0f3bec; ");
        str = str.concat("code: " + BlipController.getVersionCode(context) + "; ");
        str = str.concat("language: " + getString(context, prefs, "language") + "; ");
        // Shows the locale reported by LocaleHelper next to the stored language setting.
        str = str.concat("default_locale: " + LocaleHelper.getDefaultLocale() + "; ");

        str = str.concat("stream: " + getString(context, prefs, "stream") + "; ");

        // The quiet-hours flag is listed with its start and end strings.
        str = str.concat("qhours: " + getBoolean(context, prefs, "qhours") + "; ");
        str = str.concat("hours_from: " + getString(context, prefs, "hours_from") + "; ");
        str = str.concat("hours_to: " + getString(context, prefs, "hours_to") + "; ");

        str = str.concat("screen: " + getBoolean(context, prefs, "screen") + "; ");

        str = str.concat("off_during_music: " + getBoolean(context, prefs, "off_during_music") + "; ");
        str = str.concat("off_during_call: " + getBoolean(context, prefs, "off_during_call") + "; ");
        str = str.concat("off_airplane: " + getBoolean(context, prefs, "off_airplane") + "; ");

        final Calendar now = Calendar.getInstance();
        // Pattern "kk" gives hours 1 to 24, so midnight prints as 24 rather than 00, and "SSS"
        // adds milliseconds; Locale.US keeps the digits and separators the same on every device
        // locale.
        str = str.concat("time: " + new SimpleDateFormat("dd/MM/yyyy kk:mm:ss.SSS", Locale.US).format(now.getTime()) + "; ");

        return str;
    }

    /**
     * @param context Context to access configuration fields
     * @return Feature configurations
     */
    public static String describeFeatures(final Context context) {
        // Same format as describeCore: two leading spaces, then "name: value; " entries built from
        // one preferences instance.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = "";

        str = str.concat("  offset: " + getString(context, prefs, "offset") + "; ");
        str = str.concat("random: " + getString(context, prefs, "random") + "; ");

        str = str.concat("notif_display: " + getBoolean(context, prefs, "notif_display") + "; ");
        str = str.concat("notif_always: " + getBoolean(context, prefs, "notif_always") + "; ");
        str = str.concat("keep_service: " + getBoolean(context, prefs, "keep_service") + "; ");
        str = str.concat("foreground_service: " + getBoolean(context, prefs, "foreground_service") + "; ");
        str = str.concat("notif_prio: " + getString(context, prefs, "notif_prio") + "; ");

        str = str.concat("dismiss_notif: " + getBoolean(context, prefs, "dismiss_notif") + "; ");
        str = str.concat("vibrate_wear: " + getBoolean(context, prefs, "vibrate_wear") + "; ");
        str = str.concat("vib_main_too: " + getBoolean(context, prefs, "vib_main_too") + "; ");

        str = str.concat("alarm_mode: " + getBoolean(context, prefs, "alarm_mode") + "; ");
        str = str.concat("auto_alarm: " + getBoolean(context, prefs, "auto_alarm") + "; ");
        // isIgnoringBatteryOptimizations exists only from API 23 (M), so on older devices the
        // "ign_bat_opt" entry is left out entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Asks PowerManager about this app's own package name and prints the result as true or
            // false.
            str = str.concat("ign_bat_opt: " + String.valueOf(pm.isIgnoringBatteryOptimizations(context.getPackageName())) + "; ");
        }
        str = str.concat("allow_while_idle: " + getBoolean(context, prefs, "allow_while_idle") + "; ");
        str = str.concat("logs: " + getBoolean(context, prefs, "logs") + "; ");
        str = str.concat("vol_fix: " + getBoolean(context, prefs, "vol_fix") + "; ");
        str = str.concat("old_play: " + getBoolean(context, prefs, "old_play") + "; ");
        str = str.concat("rec_play: " + getBoolean(context, prefs, "rec_play") + "; ");
        str = str.concat("low_mem_restart: " + getBoolean(context, prefs, "low_mem_restart") + "; ");
        str = str.concat("aggr_delay: " + getBoolean(context, prefs, "aggr_delay") + "; ");
        str = str.concat("prevent_delay: " + getBoolean(context, prefs, "prevent_delay") + "; ");
        str = str.concat("ignore_delayed: " + getBoolean(context, prefs, "ignore_delayed") + "; ");
        str = str.concat("audio_focus: " + getBoolean(context, prefs, "audio_focus") + "; ");
        str = str.concat("audio_focus_dont_duck: " + getBoolean(context, prefs, "audio_focus_dont_duck") + "; ");

        // log_fail is read as a string and shows as empty when unset.
        str = str.concat("log_fail: " + getString(context, prefs, "log_fail") + "; ");

        return str;
    }

    /**
     * @param context Context to access configuration fields
     * @return Describe the current configuration of the service
     */
    public static String describeService(final Context context) {
        // Summarizes the service flag, sound and vibration settings, and the live stream volume.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = "";

        str = str.concat("  service: " + getBoolean(context, prefs, "service") + "; ");
        // Goes through the getInt "repeat" case, so the index comes from Period rather than from a
        // key in getKeyResId.
        str = str.concat("repeat: " + getInt(context, prefs, "repeat") + "; ");
        str = str.concat("sound: " + getInt(context, prefs, "sound") + "; ");
        // Prints the BlipController default volume when no volume has been stored.
        str = str.concat("volume: " + getFloat(context, prefs, "volume") + "; ");
        // Prints the current and maximum stream volume as a fraction, for example "stream_volume:
        // 5/15; ".
        str = str.concat("stream_volume: " + BlipController.getCurrentStreamVolume(context) + "/" + BlipController.getMaxStreamVolume(context) + "; ");
        str = str.concat("vib_status: " + getInt(context, prefs, "vib_status") + "; ");
        str = str.concat("vibration: " + getInt(context, prefs, "vibration") + "; ");

        return str;
    }

    /**
     * @param context Context to access configuration fields
     * @return Describe the current delay-related configuration
     */
    public static String describeDelays(final Context context) {
        // Summarizes the late-notification flags, the delay counters for both modes, and the
        // install timestamp.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String str = "";

        str = str.concat("  late_notif: " + getBoolean(context, prefs, "late_notif") + "; ");
        str = str.concat("late_occurred: " + getBoolean(context, prefs, "late_occurred") + "; ");
        str = str.concat("dis_ps_warn: " + getBoolean(context, prefs, "dis_ps_warn") + "; ");

        // Reads the normal-mode counters by literal name rather than through toAlarmKey, so both
        // the normal and the "_am" values appear whatever mode is active; unset counters show 0.
        str = str.concat("max_delay: " + getInt(context, prefs, "max_delay") + "; ");
        str = str.concat("max_obs_delay: " + getInt(context, prefs, "max_obs_delay") + "; ");
        str = str.concat("max_obs_dozing: " + getInt(context, prefs, "max_obs_dozing") + "; ");

        // Shows 12 when no scheduling count has been stored.
        str = str.concat("aggr_sched: " + getInt(context, prefs, "aggr_sched") + "; ");

        str = str.concat("max_delay_am: " + getInt(context, prefs, "max_delay_am") + "; ");
        str = str.concat("max_obs_delay_am: " + getInt(context, prefs, "max_obs_delay_am") + "; ");
        str = str.concat("max_obs_dozing_am: " + getInt(context, prefs, "max_obs_dozing_am") + "; ");
        // The alarm-mode scheduling count also shows 12 when nothing has been stored.
        str = str.concat("aggr_sched_am: " + getInt(context, prefs, "aggr_sched_am") + "; ");

        // Shows 0 when no install timestamp has been stored.
        str = str.concat("inst: " + getLong(context, prefs, "inst") + "; ");

        return str;
    }

}
