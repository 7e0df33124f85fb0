/*
 * Shows the general settings in a single-pane preference screen and keeps list summaries in step
 * with their values. onPostCreate applies the stored language, inflates pref_general, and seeds
 * the summaries of the language and audio-stream preferences by passing their stored values
 * through onPreferenceChange. It then registers a SettingsPrefsChangeListener and wires the
 * advanced entry's click. Choosing a language different from currentLanguage applies it, marks
 * AppState as recreating and recreates the activity.
 */
package it.torvetro.blipblip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.torvetro.blipblip.util.LocaleHelper;
import it.torvetro.blipblip.util.Logger;

import java.util.List;

/**
 * Activity where application global settings can be changed.
 */
public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    static final String logTag = SettingsActivity.class.getSimpleName();

    private String currentLanguage;

    /**
     * Seeds the summary by passing the stored string (default "") through onPreferenceChange. An
     * empty or unknown value has index -1, so the summary becomes null. For the language key this
     * also runs the locale logic, which is why currentLanguage must be set before this runs.
     */
    private static void initSummary(SettingsActivity activity, Preference p) {
        p.setOnPreferenceChangeListener(activity);

        activity.onPreferenceChange(
                p,
                PreferenceManager.getDefaultSharedPreferences(p.getContext()).getString(p.getKey(),
                        ""));

    }

    /**
     * Shows the general preferences.
     */
    private void initGeneralPreferences() {
        addPreferencesFromResource(R.xml.pref_general);

        initSummary(this, findPreference(getString(R.string.key_language)));
        initSummary(this, findPreference(getString(R.string.key_pref_audio_stream)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Returning false rejects every fragment name, so headers cannot launch fragments and the
        // screen is built directly from XML.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Forces the single-pane layout on every screen size.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Must run before initGeneralPreferences. Seeding the language summary compares the stored
        // value with currentLanguage, and they match only if this is already set, so no recreate
        // happens.
        currentLanguage = LocaleHelper.getLanguage(this, sharedPrefs);
        LocaleHelper.setLocale(this.getApplicationContext(), currentLanguage);
        initGeneralPreferences();

        setVolumeControlStream(AlarmScheduler.getAudioStream(this));

        // Every key change in the default preferences also reaches this separate listener, besides
        // the per-preference onPreferenceChange.
        sharedPrefs.registerOnSharedPreferenceChangeListener(new SettingsPrefsChangeListener(this));

        Preference prefAdvanced = findPreference(getString(R.string.key_pref_advanced));

        // The advanced entry is null-checked because it may be absent from pref_general.
        if (prefAdvanced != null) {
            prefAdvanced.setOnPreferenceClickListener(new AdvancedPrefClickListener(this));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String stringValue = newValue.toString();
        Context context = preference.getContext();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in the preference's
            // 'entries' list (since they have separate labels/values).
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 for a value not among the entry values, such as the ""
            // default from initSummary, and that index gives a null summary.
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(
                    prefIndex >= 0
                            ? listPreference.getEntries()[prefIndex]
                            : null);

            // If we have changed the language, update the current locale
            // and recreate the activity, to apply the new language
            if (preference.getKey().equals(context.getString(R.string.key_language))) {
                // The locale is applied whether or not the value differs, so seeding also
                // reapplies the stored language.
                LocaleHelper.setLocale(context, (String) newValue);
                // Check if the language has actually been changed to avoid multiple
                // refreshes
                if (!((String) newValue).equals(currentLanguage)) {

                    // The flag is set before recreate so that code running during the teardown can
                    // tell it apart from a normal exit.
                    AppState.markRecreating();
                    recreate();
                }
            }
        } else {
            preference.setSummary(stringValue);
        }
        // Returning true lets the new value be persisted.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        Logger.debug(logTag, "OnResume");
        super.onResume();
        Intent intent = getIntent();

        // getIntent returns the launching intent on every resume, so the toast reappears each time
        // the activity resumes with that action.
        if (intent != null
                && "action_quiet_day".equals(intent.getAction())) {
            Toast.makeText(this, getString(R.string.toast_change_quiet_days),
                    Toast.LENGTH_LONG).show();
        }
    }
}
