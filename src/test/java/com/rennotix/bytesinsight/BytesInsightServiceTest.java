/*
 * Robolectric tests of the monitoring service, which polls device traffic totals and shows
 * notification 0. The statics are shared with AppStatsTest. totals sets the fake counters, launch
 * starts the service through the same intent the app builds, poll advances the main looper so
 * scheduled polls run, and text reads one notification extra. Each test sets totals before launch
 * so those values become the base, then changes them and polls to check the notification.
 */
package com.rennotix.bytesinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BytesInsightServiceTest {

	/**
	 * One MiB start value, so later totals read as base plus an offset in KiB.
	 */
	static final int KBase = 1 << 20;
	private final Application mApp = RuntimeEnvironment.getApplication();

	static void totals(final int rx, final int tx) {
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(tx);
	}

	/** The service as Android creates it for the start that the screen and the receivers ask for. */
	static ServiceController<BytesInsightService> launch() {
		final Application app = RuntimeEnvironment.getApplication();
		// Going through launchService makes the test use exactly the intent the app sends, which
		// is then taken back from the shadow's start queue.
		BytesInsightSettings.launchService(app);
		return Robolectric.buildService(BytesInsightService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Lets the polls of the given seconds run and returns the notification then shown. */
	static Notification poll(final int seconds) {
		// Advancing the looper clock is what fires the service's delayed polls. Without it no
		// notification would ever be posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing has been posted under id 0 yet.
		return shadowOf(manager).getNotification(0);
	}

	static String text(final Notification notification, final String extra) {
		// String.valueOf turns a missing extra into the text "null" rather than throwing.
		return String.valueOf(notification.extras.getCharSequence(extra));
	}

	@Test public void growthPastThresholdIsNotifiedLoweredAndRaised() throws Exception {
		totals(KBase, KBase);
		launch();
		totals(KBase + 20 * 1024, KBase + 5 * 1024);
		// 20K received plus 5K sent is too little growth to post a notification.
		assertNull(poll(3));
		totals(KBase + 2048 * 1024, KBase + 512 * 1024);
		final Notification notification = poll(3);
		// 2048 KiB is shown as 2.00M, while 512 KiB stays in kilobytes.
		assertEquals("Rx: 2.00M, Tx: 512K", text(notification, Notification.EXTRA_TITLE));
		assertEquals("All", text(notification, Notification.EXTRA_INFO_TEXT));
		assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
		// The notification timestamp is the stored base time, so the chronometer counts from the
		// last reset.
		assertEquals(mApp.getSharedPreferences("stats", Context.MODE_PRIVATE).getLong("all_base_time", 0), notification.when);
		assertEquals(Notification.PRIORITY_LOW, notification.priority);
		assertEquals("Reset", notification.actions[0].title);
		assertEquals("Settings", notification.actions[1].title);
		// Fifteen seconds with no new traffic drops the priority to MIN. Another 1 MiB of growth
		// raises it back to LOW.
		assertEquals(Notification.PRIORITY_MIN, poll(15).priority);
		totals(KBase + 3072 * 1024, KBase + 512 * 1024);
		assertEquals(Notification.PRIORITY_LOW, poll(3).priority);
		notification.actions[1].actionIntent.send();
		assertEquals(BytesInsightSettings.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void resetActionCountsFromNewBase() throws Exception {
		totals(KBase, KBase);
		final ServiceController<BytesInsightService> service = launch();
		totals(2 * KBase, 2 * KBase);
		poll(3).actions[0].actionIntent.send();
		// Idling delivers the start caused by the pending intent so it can be read from the queue.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent reset = shadowOf(mApp).getNextStartedService();
		assertEquals(Constants.KActionResetBase, reset.getAction());
		// Start id 2 hands the reset intent to the already running service.
		service.withIntent(reset).startCommand(0, 2);
		totals(2 * KBase + 100 * 1024, 2 * KBase + 50 * 1024);
		assertEquals("Rx: 100K, Tx: 50K", text(poll(3), Notification.EXTRA_TITLE));
	}

	@Test public void mobileOnlyCountsMobileTraffic() {
		mApp.getSharedPreferences(Constants.SharedPrefs.KNameDefault, Context.MODE_PRIVATE).edit().putBoolean("mobile_only", true).commit();
		totals(KBase, KBase);
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		launch();
		// Totals grow by a full MiB, but only the mobile counters' 100K/50K reach the title.
		totals(2 * KBase, 2 * KBase);
		ShadowTrafficStats.setMobileRxBytes(100 * 1024);
		ShadowTrafficStats.setMobileTxBytes(50 * 1024);
		final Notification notification = poll(3);
		assertEquals("Rx: 100K, Tx: 50K", text(notification, Notification.EXTRA_TITLE));
		assertEquals("Mobile", text(notification, Notification.EXTRA_INFO_TEXT));
	}

	@Test public void unsupportedDeviceToastsAndStopsCleanly() {
		// No totals are set, so the service finds no usable statistics, toasts and stops itself.
		// destroy then checks that teardown after a self-stop completes.
		final ServiceController<BytesInsightService> service = launch();
		assertEquals("Sorry, your device or ROM does not support network traffic statistics.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	@Test public void sizesInKilobytesBelowOneMegabyte() {
		assertEquals("1023K", BytesInsightService.makeUserFriendlySize(1023).toString());
		// Values below 1024 print as whole K. From 1024 upward they switch to M with two decimals.
		assertEquals("1.00M", BytesInsightService.makeUserFriendlySize(1024).toString());
	}
}
