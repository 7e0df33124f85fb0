/*
 * Shows a multi-select list preference for days of the week whose summary is built from the
 * current selection rather than from a fixed string. Each constructor registers the preference as
 * its own change listener, so every change rebuilds the summary.
 */
package it.torvetro.blipblip.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import it.torvetro.blipblip.R;

import java.util.Set;

public class DaysOfWeekPreference extends MultiSelectListPreference implements
        Preference.OnPreferenceChangeListener {

    public DaysOfWeekPreference(Context context) {
        super(context);
        this.setOnPreferenceChangeListener(this);
    }

    public DaysOfWeekPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnPreferenceChangeListener(this);
    }

    @SuppressLint("NewApi")
    public DaysOfWeekPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnPreferenceChangeListener(this);
    }

    @SuppressLint("NewApi")
	public DaysOfWeekPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setOnPreferenceChangeListener(this);
	}

    @Override
    public CharSequence getSummary() {
        return buildSummary();
    }

    /**
     * Walks the entry values in order and takes the label at the same index from the entries, so
     * both arrays must have equal length; for example, entries [A, B, C], values [1, 2, 3] and
     * selection {3, 1} give "A, C".
     */
    public String buildSummary() {
        Set<String> values = getValues();
        CharSequence[] entryValues = this.getEntryValues();
        String summary = "";
        for (int i = 0; i < entryValues.length; i++) {
            if (values.contains(entryValues[i].toString())) {
                // Adds the separator only before the second and later labels.
                if (!summary.equals("")) {
                    summary += ", ";
                }
                summary += this.getEntries()[i].toString();
            }
        }
        // An empty selection falls back to the localized "none" text.
        if (summary.equals(""))
            summary = getContext().getString(R.string.days_none);
        return summary;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        this.setSummary(this.buildSummary());
        // Returning true lets the new selection be stored.
        return true;
    }

}
