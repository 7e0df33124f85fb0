/*
 * Silent-mode settings page: after the base class applies the stored language, it logs its
 * creation and loads the silent-mode preferences from XML.
 */
package it.torvetro.blipblip.settings;

import android.os.Bundle;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;

// Settings for silent mode.
public class SilentModeSettings extends BasePreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppLogger.debug("SMS", "onPostCreate");
        addPreferencesFromResource(R.xml.pref_silent_mode);
    }
}
