/*
 * Robolectric tests of the app's broadcast receivers. Connectivity broadcasts go through
 * sendBroadcast followed by a looper idle, and the tests check which service start or stop each
 * one caused. Package-replaced intents are handed straight to the matching receivers so their own
 * package check decides.
 */
package com.rennotix.bytesinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	private void send(final Intent intent) {
		mApp.sendBroadcast(intent);
		// Idling runs the receivers that the broadcast queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent connectivity() {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	/** Robolectric drops the receivers' <data> filters, so the host's delivery is done here. */
	private void deliverPackageReplaced(final String name) {
		final Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + name));
		// Calling onReceive directly leaves the package-name comparison to the receiver's own
		// code.
		for (final BroadcastReceiver receiver : shadowOf(mApp).getReceiversForIntent(intent)) receiver.onReceive(mApp, intent);
	}

	private static void assertService(final Intent intent) {
		assertEquals(BytesInsightService.class.getName(), intent.getComponent().getClassName());
	}

	@Test public void connectivityStartsServiceAndLossStopsIt() {
		send(connectivity());
		assertService(shadowOf(mApp).getNextStartedService());
		// Without the extra the broadcast counts as connected. With it set to true, the service is
		// stopped.
		send(connectivity().putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertService(shadowOf(mApp).getNextStoppedService());
	}

	@Test public void mobileOnlyStopsOffMobileAndClearsBases() {
		mApp.getSharedPreferences(Constants.SharedPrefs.KNameDefault, Context.MODE_PRIVATE).edit().putBoolean("mobile_only", true).commit();
		mApp.getSharedPreferences("stats", Context.MODE_PRIVATE).edit().putLong("all_rx_base", 5).commit();
		send(connectivity().putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
		assertService(shadowOf(mApp).getNextStoppedService());
		// Leaving mobile data clears the whole "stats" file, not just the seeded receive base.
		assertTrue(mApp.getSharedPreferences("stats", Context.MODE_PRIVATE).getAll().isEmpty());
		send(connectivity().putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
		assertService(shadowOf(mApp).getNextStartedService());
	}

	@Test public void packageUpdateRestartsServiceForThisAppOnly() {
		send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertService(shadowOf(mApp).getNextStartedService());
		deliverPackageReplaced("other.app");
		// Another package's update must start nothing.
		assertNull(shadowOf(mApp).getNextStartedService());
		deliverPackageReplaced(Constants.KPackageName);
		assertService(shadowOf(mApp).getNextStartedService());
	}
}
