/*
 * Shows the general settings screen, where only the advanced entry stays visible among the
 * sub-screen links. It reacts to preference changes through two listeners with different
 * lifetimes. An anonymous listener, registered in onPostCreate and removed in onDestroy, updates
 * the volume stream and starts the notify service on audio stream changes, and it reschedules the
 * next alarm on quiet hours changes. The activity itself listens from onResume to onPause and
 * warns on releases 5.0 and 5.0.1 when the light-up screen option is turned off.
 */
package it.torvetro.blipblip.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.log.AppLogger;

import java.util.List;

public class GeneralSettings extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Holds the long-lived listener so that onDestroy unregisters the same instance that
	 * onPostCreate registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Returning false for every name means no fragment can be loaded into this activity by
		// name.
		return false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.pref_general);

		bindPreference(this, findPreference(getString(R.string.key_language)));

		Preference silentModeSettings = findPreference(getString(R.string.key_pref_silent_mode));
		if (silentModeSettings != null) {
			silentModeSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getApplicationContext(), SilentModeSettings.class);
					i.setPackage(getApplicationContext().getPackageName());
					startActivity(i);

					return true;
				}
			});
		}

		Preference vibModeSettings = findPreference(getString(R.string.key_pref_vibrate_mode));
		if (vibModeSettings != null) {
			vibModeSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getApplicationContext(), VibrateModeSettings.class);
					i.setPackage(getApplicationContext().getPackageName());
					startActivity(i);

					return true;
				}
			});
		}

		Preference visualSettings = findPreference(getString(R.string.key_pref_visual));
		if (visualSettings != null) {
			visualSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getApplicationContext(), VisualSettings.class);
					i.setPackage(getApplicationContext().getPackageName());
					startActivity(i);

					return true;
				}
			});
		}

		// The silent, vibrate and visual entries get click listeners above but are then taken off
		// the screen, so they cannot be reached from here.
		getPreferenceScreen().removePreference(silentModeSettings);
		getPreferenceScreen().removePreference(vibModeSettings);
		getPreferenceScreen().removePreference(visualSettings);

		Preference advancedSettings = findPreference(getString(R.string.key_pref_advanced));
		if (advancedSettings != null) {
			advancedSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getApplicationContext(), AdvancedSettings.class);
					i.setPackage(getApplicationContext().getPackageName());
					startActivity(i);

					return true;
				}
			});
		}

		// update stream and schedule alarm if needed
		prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
				if (getApplicationContext().getString(R.string.key_pref_audio_stream).equals(key)) {
					AppLogger.debug("GS", "Updated stream after preference change.");
					setVolumeControlStream(BlipController.getAudioStream(GeneralSettings.this));
					BlipController.startNotifyService(GeneralSettings.this);
				} else if (getString(R.string.key_quiet_hours).equals(key) ||
						getString(R.string.key_quiet_time_start).equals(key) ||
						getString(R.string.key_quiet_time_end).equals(key) ||
						getString(R.string.key_quiet_days).equals(key)) {
					// A change to quiet hours, its start or end time, or its days reschedules the
					// next alarm. The audio stream branch is checked first, but the keys are
					// distinct.
					BlipController.scheduleNextAlarm();
				}
			}
		};
		// This registration is undone in onDestroy, not in onPause, so audio and quiet-hours
		// changes are handled even while the screen is in the background.
		sharedPref.registerOnSharedPreferenceChangeListener(prefChangeListener);
	}

	@Override
	protected void onResume() {
		AppLogger.debug("GS", "OnResume");
		super.onResume();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.registerOnSharedPreferenceChangeListener(this);

		// getIntent returns the intent that started the activity. A launch with action_quiet_day
		// therefore shows the toast on every resume, not only the first one.
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if ("action_quiet_day".equals(action)) {
				Toast.makeText(this, getString(R.string.toast_change_quiet_days), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// This removes the listener registered in onPostCreate, so it stops receiving changes once
		// the activity is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (getString(R.string.key_light_up_screen).equals(key)) {
			// The warning is considered only when the stored screen flag has just become false.
			boolean lightScreen = ConfigStore.getBoolean(this, "screen");
			if (!lightScreen) {
				// The release check is an exact string match. For example, "5.0.2" or "5.1" shows
				// no warning.
				if ("5.0.1".equals(Build.VERSION.RELEASE) || "5.0".equals(Build.VERSION.RELEASE)) {
					AppLogger.debug("GS", "Show warning when disabling light up screen");
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.warn_light_up_screen_disable);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
				}
			}
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// Returning false keeps the activity in a single-pane layout on any screen size.
		return false;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		super.onBuildHeaders(target);
	}
}
