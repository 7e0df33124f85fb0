/*
 * Builds the advanced settings screen from its preference resource. It wires entries that open the
 * beta testing page and the experimental, notification and reliability sub-screens, and it may
 * show a one-time late-notification dialog. The debug logs entry is removed when the stored "logs"
 * flag is set, and it comes back only after the toast notifications setting changes twenty times
 * while this screen is listening. The activity listens for preference changes only between
 * onResume and onPause. In that window an audio stream change updates the volume keys' stream and
 * calls BlipController.startNotifyService, and a debug logs change makes AppLogger reload.
 */
package it.torvetro.blipblip.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.log.AppLogger;

public class AdvancedSettings extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private Preference debugLogsPreference;
	/**
	 * Counts toast notification changes seen by this instance. It starts at zero for each new
	 * activity instance, so all twenty changes must happen within one instance.
	 */
	private int toastClickCount = 0;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		AppLogger.debug("AS", "onPostCreate");

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.pref_advanced);
		bindPreference(this, findPreference(getString(R.string.key_pref_audio_stream)));

		final Context context = getApplicationContext();
		final boolean lateOccurred = ConfigStore.getBoolean(context, sharedPref, "late_occurred");
		final boolean lateNotified = ConfigStore.getBoolean(context, sharedPref, "late_notif");

		// The dialog appears once a late event has been recorded and keeps appearing until the
		// user taps OK. Only the positive button sets late_notif, so closing the dialog another
		// way shows it again on the next creation.
		if (lateOccurred && !lateNotified) {
			AppLogger.debug("AS", "Show late notification dialog");

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
			builder.setTitle(getString(R.string.late_notif_title));
			builder.setMessage(getString(R.string.late_notif_message));
			builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConfigStore.setBoolean(context, "late_notif", true);
				}
			});
			builder.show();
		}

		Preference betaPref = findPreference(getString(R.string.key_beta_preference));
		betaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				String url = "https://play.google.com/apps/testing/com.example.blipblip";
				intent.setData(Uri.parse(url));
				// If no installed app can handle the view intent, the failure is caught and
				// reported in a long toast instead of ending the activity.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AdvancedSettings.this, "Unable to find app to open URL " + url, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		Preference expPref = findPreference(getString(R.string.key_pref_experimental));
		if (expPref != null) {
			expPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getApplicationContext(), ExperimentalSettings.class);
					// setPackage limits the explicit intent to this app's own package, as for the
					// other sub-screen entries below.
					i.setPackage(getApplicationContext().getPackageName());
					startActivity(i);
					return true;
				}
			});
		}

		Preference notifSettings = findPreference(getString(R.string.key_pref_notification_settings));
		if (notifSettings != null) {
			notifSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getApplicationContext(), NotificationSettings.class);
					i.setPackage(getApplicationContext().getPackageName());
					startActivity(i);
					return true;
				}
			});
		}
		final Preference reliabilitySettings = findPreference(getString(R.string.key_pref_reliability_settings));
		if (reliabilitySettings != null) {
			reliabilitySettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getApplicationContext(), ReliabilitySettings.class);
					i.setPackage(getApplicationContext().getPackageName());
					startActivity(i);

					return true;
				}
			});
		}

		debugLogsPreference = findPreference(getString(R.string.key_debug_logs));
		// When the stored flag is true, the entry is taken off the screen but kept in the field,
		// so onSharedPreferenceChanged can add it back later.
		boolean disableDebugLogs = ConfigStore.getBoolean(this, "logs");
		if (disableDebugLogs) {
			getPreferenceScreen().removePreference(debugLogsPreference);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Because the listener is removed here, changes made while this screen is paused are not
		// handled and do not count toward the toast counter.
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
		AppLogger.debug("AS", "shared preference change 1 " + key);
		if (getApplicationContext().getString(R.string.key_pref_audio_stream).equals(key)) {
			AppLogger.debug("AS", "Updated stream after preference change.");
			setVolumeControlStream(BlipController.getAudioStream(this));
			BlipController.startNotifyService(this);
		}

		// hidden debug logs option appears after toggling toast notifications 20 times
		if (getString(R.string.key_toast_notifications).equals(key)) {
			toastClickCount++;
			// The exact comparison adds the entry only on the twentieth change. Later changes keep
			// incrementing the counter without adding the entry again.
			if (toastClickCount == 20) {
				getPreferenceScreen().addPreference(debugLogsPreference);
			}
		}

		if (getString(R.string.key_debug_logs).equals(key)) {
			// This keeps AppLogger in step with the newly stored debug logs value.
			AppLogger.reloadSettings();
		}
	}
}
