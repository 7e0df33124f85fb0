/*
 * Shows the notification settings screen and rebuilds it from scratch on creation and after
 * certain settings change. While the screen is resumed, a change to any of nine notification keys
 * is passed first to BlipController.onPreferenceChanged and then to
 * BlipController.onSettingChanged. The completion callback of onSettingChanged calls buildScreen,
 * so the screen reflects the result.
 */
package it.torvetro.blipblip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.DialogManager;

public class NotificationSettings extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		buildScreen();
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
		Context context = getApplicationContext();

		// Changes to any key outside these nine are ignored by this screen.
		if (context.getString(R.string.key_notification_display).equals(key) ||
				context.getString(R.string.key_notification_priority).equals(key) ||
				context.getString(R.string.key_dismissible_notification).equals(key) ||
				context.getString(R.string.key_custom_title).equals(key) ||
				context.getString(R.string.key_custom_description).equals(key) ||
				context.getString(R.string.key_notification_title).equals(key) ||
				context.getString(R.string.key_notification_description).equals(key) ||
				context.getString(R.string.key_notification_action_buttons).equals(key) ||
				context.getString(R.string.key_notification_always).equals(key)) {

			BlipController.onPreferenceChanged(context, key);
			BlipController.onSettingChanged(this, key, new DialogManager.ServiceEnableCallback() {
				@Override
				public void onComplete() {
					buildScreen();
				}
			});
		}
	}

	private void buildScreen() {
		// Clearing the screen first stops a rebuild from adding a second copy of every preference
		// from the resource.
		setPreferenceScreen(null);

		addPreferencesFromResource(R.xml.pref_notification);
		Preference priorityPref = findPreference(getString(R.string.key_notification_priority));
		EditTextPreference titlePref = (EditTextPreference) findPreference(getString(R.string.key_notification_title));
		EditTextPreference contentPref = (EditTextPreference) findPreference(getString(R.string.key_notification_description));

		// These entries are bound again after each rebuild, because every inflation creates new
		// preference objects.
		bindPreference(this, priorityPref);
		bindPreference(this, titlePref);
		bindPreference(this, contentPref);
	}
}
