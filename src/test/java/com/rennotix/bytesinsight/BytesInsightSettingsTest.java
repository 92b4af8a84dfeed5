/*
 * Robolectric tests of the settings screen. openScreen builds the activity and also consumes the
 * service start it triggers, so later queue checks see only starts caused by the test's own
 * preference changes. Tests flip preferences directly and then inspect component states, started
 * and stopped services, and alert dialogs.
 */
package com.rennotix.bytesinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BytesInsightSettingsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ShadowApplication mShadowApp = shadowOf(mApp);

	private PreferenceScreen openScreen() {
		final PreferenceScreen screen = Robolectric.buildActivity(BytesInsightSettings.class).setup().get().getPreferenceScreen();
		// Asserting here pops the opening start off the queue, which later getNextStartedService
		// checks rely on.
		assertEquals(BytesInsightService.class.getName(), mShadowApp.getNextStartedService().getComponent().getClassName());
		return screen;
	}

	@Test public void showsEntriesWithVersionAndStartsService() {
		final PreferenceScreen screen = openScreen();
		for (final String key : new String[] { "switch", "mobile_only", "app_stats", "sensitivity" })
			assertNotNull(key, screen.findPreference(key));
		// The expected text depends on the version name the test app is built with.
		assertEquals("Version 1.0", screen.findPreference("version").getTitle().toString());
	}

	@Test public void switchDisablesObserverAndStopsServiceThenRestarts() {
		final CheckBoxPreference monitoring = (CheckBoxPreference) openScreen().findPreference("switch");
		final ComponentName observer = new ComponentName(mApp, ConnectivityObserver.class);
		monitoring.setChecked(false);
		// Unchecking disables the connectivity receiver so it cannot restart monitoring, and stops
		// the running service.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager().getComponentEnabledSetting(observer));
		assertEquals(BytesInsightService.class.getName(), mShadowApp.getNextStoppedService().getComponent().getClassName());
		monitoring.setChecked(true);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mApp.getPackageManager().getComponentEnabledSetting(observer));
		assertNotNull(mShadowApp.getNextStartedService());
	}

	@Test public void badSensitivityFallsBackToTen() {
		final EditTextPreference sensitivity = (EditTextPreference) openScreen().findPreference("sensitivity");
		for (final String bad : new String[] { "", "0" }) {
			// Both the empty string and zero are rejected, and the stored value is reset to 10.
			sensitivity.setText(bad);
			assertEquals("Sensitivity can only be positive integer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals("10", sensitivity.getSharedPreferences().getString("sensitivity", null));
			// Clearing the shadow dialog list makes the next iteration and the final null check
			// see only new dialogs.
			ShadowAlertDialog.reset();
		}
		sensitivity.setText("25");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test public void mobileOnlyWithAppStatsWarnsAndEitherChangeRestartsService() {
		final PreferenceScreen screen = openScreen();
		((CheckBoxPreference) screen.findPreference("app_stats")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("mobile_only")).setChecked(true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Restarts are posted to the main looper, so idling is needed before both of them, one per
		// changed preference, appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mShadowApp.getNextStartedService());
		assertNotNull(mShadowApp.getNextStartedService());
		((CheckBoxPreference) screen.findPreference("app_stats")).setChecked(true);
		// Enabling app stats while mobile-only is already on raises a warning dialog, and the
		// change still restarts the service.
		assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mShadowApp.getNextStartedService());
	}
}
