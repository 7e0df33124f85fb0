/*
 * Lets the user pick days from a multi-select list and shows the labels of the chosen entries as
 * the summary. Every constructor registers the instance as its own change listener. The summary is
 * rebuilt from the current selection each time it is read.
 */
package it.torvetro.blipblip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.Set;

public class DaysOfWeekPreference extends MultiSelectListPreference
implements Preference.OnPreferenceChangeListener {
	
	
	public DaysOfWeekPreference(Context context) {
		super(context);
		this.setOnPreferenceChangeListener(this);
	}

	public DaysOfWeekPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnPreferenceChangeListener(this);

	}

	@SuppressLint("NewApi")
	public DaysOfWeekPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setOnPreferenceChangeListener(this);

	}

	@SuppressLint("NewApi")
	public DaysOfWeekPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.setOnPreferenceChangeListener(this);

	}
	
	/**
	 * Walks the entry values in list order, so labels appear in list order rather than selection
	 * order. For example, if the second and fourth values are selected, the result is the second
	 * label, a comma, then the fourth label. This relies on getEntries and getEntryValues being
	 * parallel arrays of equal length.
	 */
	public String summarizeSelectedDays() {
		Set<String> values = this.getValues();
		CharSequence[] strings = this.getEntryValues();
		
		String summary = "";
		
		for (int i = 0; i < strings.length; i++) {
			if (values.contains(strings[i].toString())) {
				// The separator goes only before the second and later labels, so there is no
				// leading comma.
				if (!summary.equals("")) {
					summary += ", ";
				}
				summary += getEntries()[i].toString();
			}
		}
		
		// An empty selection, or selected values that match no entry, falls back to
		// R.string.days_none.
		if (summary.equals("")) {
			summary = this.getContext().getString(R.string.days_none);
		}
		
		return summary;
	}
	
	@Override
	public CharSequence getSummary() {
		// Recomputing here means the displayed summary always reflects the stored selection,
		// whatever setSummary last received.
		return summarizeSelectedDays();
	}
	 @Override
	 public boolean onPreferenceChange(Preference preference, Object newValue) {
	     // Returning true lets the new set be stored. The displayed text still comes from
	     // getSummary, which rebuilds it from the stored selection.
	     setSummary(summarizeSelectedDays());
	     return true;
	 }
}
