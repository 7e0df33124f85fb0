/*
 * Shows the experimental preferences and, on each creation, a red warning snackbar with white
 * action text over the list. The snackbar stays until dismissed and its message may wrap to three
 * lines. Its OK action has an empty handler, so tapping it only dismisses the snackbar. The
 * preference listener is registered on resume and removed on pause, but it takes no action on
 * changes.
 */
package it.torvetro.blipblip.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.log.AppLogger;

public class ExperimentalSettings extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		AppLogger.debug("ES", "onPostCreate");

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.pref_experimental);

		// The indefinite length keeps the warning until the user acts on it.
		Snackbar snack = Snackbar.make(getListView(), getString(R.string.experimental_warning),
				Snackbar.LENGTH_INDEFINITE);
		snack.setAction(android.R.string.ok, null);

		View snackbarView = snack.getView();
		TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		// The message view is looked up by the support library's snackbar text id and is limited
		// to three lines only when it is found.
		if (textView != null) {
			textView.setMaxLines(3);
		}

		snackbarView.setBackgroundColor(getResources().getColor(R.color.blip_red));
		snack.setActionTextColor(getResources().getColor(R.color.blip_white));
		snack.setAction(android.R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		snack.show();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
