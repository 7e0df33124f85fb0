/*
 * A multi-select list preference whose summary is the comma-separated labels of its selected
 * entries, or the days_none string when nothing is selected.
 */
package it.torvetro.blipblip.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import it.torvetro.blipblip.R;

import java.util.Set;

public class MultiListWithSummaryPreference extends MultiSelectListPreference implements Preference.OnPreferenceChangeListener {

	public MultiListWithSummaryPreference(Context context) {
		super(context);
		setOnPreferenceChangeListener(this);
	}

	public MultiListWithSummaryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceChangeListener(this);
	}

	@SuppressLint("NewApi")
	public MultiListWithSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnPreferenceChangeListener(this);
	}

	@SuppressLint("NewApi")
	public MultiListWithSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setOnPreferenceChangeListener(this);
	}

	/**
	 * Walks the entry values in declared order and appends the matching label for each value found
	 * in the stored set. For example, values 1, 2, 3 labelled Mon, Tue, Wed with stored set {3, 1}
	 * give "Mon, Wed", in entry order rather than set order.
	 */
	public String buildSummary() {
		Set<String> values = getValues();
		CharSequence[] arr = getEntryValues();
		String summary = "";
		for (int i = 0; i < arr.length; i++) {
			if (values.contains(arr[i].toString())) {
				if (!summary.equals("")) {
					summary += ", ";
				}
				summary += getEntries()[i].toString();
			}
		}

		if (summary.equals("")) {
			summary = getContext().getString(R.string.days_none);
		}

		return summary;
	}

	@Override
	public CharSequence getSummary() {
		// Rebuilding on every call ties the shown summary to the current values, whatever
		// setSummary last stored.
		return buildSummary();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		setSummary(buildSummary());
		// Returning true lets the new selection be stored.
		return true;
	}
}
