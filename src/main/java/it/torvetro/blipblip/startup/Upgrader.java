/*
 * Runs one-time migrations when the version code stored in default shared preferences differs from
 * the running app's code, then stores the current code. A stored 0 means no code was saved, and
 * that case gets first-run defaults instead of migrations. Every other older code passes through
 * each threshold block in order, so an old install can receive several adjustments in one run. The
 * migrations change settings through ConfigStore, the saved period index through Period, and alarm
 * accuracy through AlarmScheduler.
 */
package it.torvetro.blipblip.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.Period;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;
import it.torvetro.blipblip.scheduling.AlarmScheduler;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Calendar;

public class Upgrader
{
    public static void upgrade(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String keyInstalledVersionCode = context.getString(R.string.key_installed_version_code);
        int installedVersionCode = sharedPreferences.getInt(keyInstalledVersionCode, 0);
        int currentVersionCode = BlipController.getVersionCode(context);

        if (installedVersionCode != currentVersionCode)
        {
            AppLogger.info("BC", "Upgrade from " + installedVersionCode + " to " + currentVersionCode);

            if (installedVersionCode == 0)
            {
                String version = Build.VERSION.RELEASE;

                // enable screen light-up on Android 5.0 and 5.0.1
                if ("5.0".equals(version) || "5.0.1".equals(version))
                {
                    AppLogger.debug("BC", "Enabling light up screen on notification");

                    ConfigStore.setBoolean(context, "screen", true);
                }

                // Records the install time; the block for codes below 147 fills it in for older
                // installs that lack it.
                ConfigStore.setLong(context, "inst", Calendar.getInstance().getTimeInMillis());
            }

            // shift the saved period index
            if (installedVersionCode != 0 && installedVersionCode < 34)
            {
                // Indexes at 2 or above move up by one. Both shift blocks apply to codes below 34,
                // so for such an install a stored 3 becomes 4 here and then 5 in the next block.
                int selectedItem = Period.getSelectedIndex(context);
                if (selectedItem >= 2)
                {
                    ++selectedItem;
                    Period.saveSelectedIndex(sharedPreferences, selectedItem);
                }
            }

            if (installedVersionCode != 0 && installedVersionCode < 87)
            {
                // Reads the index already shifted above, because saveSelectedIndex writes through
                // the same preferences and apply updates the in-memory values at once.
                int selectedItem = Period.getSelectedIndex(context);
                if (selectedItem >= 4)
                {
                    ++selectedItem;
                    Period.saveSelectedIndex(sharedPreferences, selectedItem);
                }
            }

            // enable logs once again
            if (installedVersionCode != 0 && installedVersionCode < 130
                    && !ConfigStore.getBoolean(context, "logs"))
            {
                AppLogger.info("BC", "Enabling logs again");

                ConfigStore.setBoolean(context, "logs", true);
            }

            // Only installs below 136 that still had alarm mode on are switched off it and have
            // their accuracy parameters reset.
            if (installedVersionCode != 0 && installedVersionCode < 136 && ConfigStore.getBoolean(context, "alarm_mode"))
            {
                AppLogger.info("BC", "Disabling alarm mode and auto alarm");

                ConfigStore.setBoolean(context,"alarm_mode", false);
                ConfigStore.setBoolean(context,"auto_alarm", false);
                ConfigStore.setBoolean(context,"allow_while_idle", true);

                AppLogger.info("BC", "Resetting reliability parameters");
                AlarmScheduler.resetAccuracyParameters(context);
            }

            // disable auto alarm
            if (installedVersionCode != 0 && installedVersionCode < 145)
            {
                // Applies to every older code below 145, including installs whose alarm mode was
                // already off.
                ConfigStore.setBoolean(context,"auto_alarm", false);
            }

            if (installedVersionCode != 0 && installedVersionCode < 147)
            {
                ConfigStore.setBoolean(context,"aggr_delay", false);

                if (ConfigStore.getLong(context, "inst") == 0)
                {
                    ConfigStore.setLong(context,"inst", Calendar.getInstance().getTimeInMillis());
                }
            }

            // Called only when the code changed; its own flag limits its effect to the first such
            // run.
            fixLowVolume(context, sharedPreferences);
        }

        // save current version
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Written on every call, whether or not the code changed, so the migrations above run once
        // per version change.
        edit.putInt(keyInstalledVersionCode, currentVersionCode);
        edit.apply();
    }

    // one-time handling of the "enable_low_volume_fix" preference
    private static void fixLowVolume(Context context, SharedPreferences sharedPreferences)
    {
        // The flag defaults to true, so the check runs until the flag is cleared below; on a
        // non-Motorola device it is still cleared, and vol_fix is left untouched.
        boolean isFix = sharedPreferences.getBoolean("enable_low_volume_fix", true);

        AppLogger.debug("BC", "configUpdate");

        if (isFix)
        {
            AppLogger.debug("BC", "enable low volume fix, check if motorola = " + Build.MANUFACTURER);

            if (Build.MANUFACTURER.toLowerCase().trim().equals("motorola"))
            {
                AppLogger.debug("BC", "enabling low volume fix");

                ConfigStore.setBoolean(context, sharedPreferences, "vol_fix", true);
            }

            // clear the flag so this runs only once
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("enable_low_volume_fix", false);
            edit.apply();
        }
    }
}
