/*
 * Sets up each settings page in the stored language: onPostCreate reads the language from
 * ConfigStore, applies it to the application context, turns the list right-to-left for such
 * languages and routes the volume keys to the stream BlipController reports. The activity also
 * acts as change listener for bound preferences, writing each value into the summary and
 * rebuilding itself when a different language is picked. bindPreference attaches that listener and
 * calls it once with the stored value, so summaries are filled before any change. Leaving the page
 * records a liveness timestamp with RestartScheduler.
 */
package it.torvetro.blipblip.settings;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.Period;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.alarm.RestartScheduler;
import it.torvetro.blipblip.log.LocaleHelper;

import java.util.Calendar;

// Base class for all Settings pages.  This handles locales.
public class BasePreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Language in effect when the activity was last built; onPreferenceChange compares against it
     * so the language list's initial summary refresh does not trigger a rebuild.
     */
    private String appliedLanguage;

    static void bindPreference(BasePreferenceActivity activity, Preference preference) {
        preference.setOnPreferenceChangeListener(activity);
        // The stored value is read with getString and an empty default, so only string-valued
        // preferences may be bound; a missing key passes an empty string.
        activity.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        appliedLanguage = ConfigStore.getString(this, "language");
        LocaleHelper.setLanguage(getApplicationContext(), appliedLanguage);
        // setLayoutDirection exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                LocaleHelper.isRtlLanguage(appliedLanguage)) {
            getListView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        setVolumeControlStream(BlipController.getAudioStream(this));
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        final Context context = preference.getContext();

        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // findIndexOfValue gives -1 for a value not among the entry values, and the summary is
            // then cleared instead of indexing out of range.
            int index = list.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0
                    ? list.getEntries()[index]
                    : null);

            if (preference.getKey().equals(context.getString(R.string.key_language))) {
                // The language list must hold string values, since the value is cast to String
                // here.
                LocaleHelper.setLanguage(context, (String) value);
                // Only a real change rebuilds; recreate runs onPostCreate again, which resets
                // appliedLanguage to the new choice and so stops further rebuilds.
                if (!((String) value).equals(appliedLanguage)) {
                    Period.clearCache();
                    recreate();
                }
            }
        } else {
            preference.setSummary(stringValue);
        }

        // Returning true lets the new value be saved.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        RestartScheduler.markAlive(this, Calendar.getInstance().getTimeInMillis(), false);
    }
}
