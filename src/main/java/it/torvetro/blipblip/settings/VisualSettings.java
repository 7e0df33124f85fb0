/*
 * Shows the visual-notification preference screen: after the base activity's post-create step it
 * logs the call and inflates the preferences from the pref_visual XML resource.
 */
package it.torvetro.blipblip.settings;

import android.os.Bundle;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;

// Settings for visual notification.
public class VisualSettings extends BasePreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppLogger.debug("ViS", "onPostCreate");
        addPreferencesFromResource(R.xml.pref_visual);
    }
}
