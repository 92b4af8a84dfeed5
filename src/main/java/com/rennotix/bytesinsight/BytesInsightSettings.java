/*
 * Settings screen that loads the preference XML, appends the installed version name to the
 * "version" entry and starts BytesInsightService when created. While the activity is resumed, a
 * listener on the shared preferences file reacts to edits. The "switch" key enables or disables
 * the ConnectivityObserver receiver and starts or stops the service. The "mobile_only" and
 * "app_stats" keys restart the service and may warn, and "sensitivity" is checked and reset when
 * invalid.
 */
package com.rennotix.bytesinsight;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class BytesInsightSettings extends PreferenceActivity {

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores the XML defaults before the screen is built; the false flag skips this once
		// defaults have already been applied.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
		final Preference version_pref = getPreference(getPreferenceScreen(), "version");
		try {
			final PackageInfo package_info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version_pref.setTitle(version_pref.getTitle() + " " + package_info.versionName);
		} catch (final PackageManager.NameNotFoundException ignored) {}
		launchService(this);
	}

	@Override protected void onResume() {
		super.onResume();
		mPrefs = getSharedPreferences(Constants.SharedPrefs.KNameDefault, Context.MODE_MULTI_PROCESS);
		// Registered here and removed in onPause, so edits are only handled while this screen is
		// in front.
		mPrefs.registerOnSharedPreferenceChangeListener(mPreferenceChangeObserver);
	}

	@Override protected void onPause() {
		if (mPrefs != null) mPrefs.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeObserver);
		super.onPause();
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeObserver = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
			if ("switch".equals(key)) {
				final boolean active = prefs.getBoolean("switch", true);
				final ComponentName observer_component = new ComponentName(getPackageName(), ConnectivityObserver.class.getName());
				getPackageManager().setComponentEnabledSetting(observer_component, active
						? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				if (active) launchService(BytesInsightSettings.this);
				else stopService(new Intent(BytesInsightSettings.this, BytesInsightService.class));
			} else if ("mobile_only".equals(key) || "app_stats".equals(key)) {
				if (mPrefs.getBoolean("mobile_only", false) && mPrefs.getBoolean("app_stats", true)) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(BytesInsightSettings.this);
					builder.setCancelable(false).setTitle("Warning")
							.setMessage("Due to a technical limitation, per-app statistics will be unavailable and automatically reset when switching to a non-mobile network.")
							.setPositiveButton("OK", null).show();
				}
				// Posting defers the restart until after this change callback has returned.
				new Handler().post(new Runnable() { @Override public void run() {
					launchService(BytesInsightSettings.this);
				}});
			} else if ("sensitivity".equals(key)) {
				try {
					// An empty or non-numeric string throws here, and "0" parses but is rejected
					// below, so both paths show the dialog and store "10". That write calls this
					// listener again, and "10" passes the check.
					final int value = Integer.parseInt(prefs.getString("sensitivity", ""));
					if (value <= 0) throw new NumberFormatException();
				} catch (final NumberFormatException e) {
					new AlertDialog.Builder(BytesInsightSettings.this).setMessage("Sensitivity can only be positive integer").show();
					prefs.edit().putString("sensitivity", "10").commit();
				}
			}
		}
	};

	/**
	 * Checks each top-level entry by key, then searches inside groups with findPreference; returns
	 * null when no entry has the key.
	 */
	private static Preference getPreference(final PreferenceScreen screen, final String key) {
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			final Preference preference = screen.getPreference(i);
			if (key.equals(preference.getKey())) return preference;
			if (preference instanceof PreferenceGroup) {
				final Preference found = ((PreferenceGroup) preference).findPreference(key);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Static so other classes such as PackageUpdateObserver can start the service with their own
	 * Context.
	 */
	static void launchService(final Context context) {
		context.startService(new Intent(context, BytesInsightService.class));
	}

	/**
	 * Null until the first onResume, hence the check in onPause.
	 */
	SharedPreferences mPrefs;

}
