/*
 * Robolectric tests for per-app traffic statistics. They fake kernel per-uid counter files under
 * /proc/uid_stat and install fake packages under chosen uids. Then they drive the service through
 * the helpers shared from BytesInsightServiceTest, or call AppStats and TrafficStatsCompat
 * directly. Each test writes counters before launch so the service records them as bases. Later
 * writes then appear as growth in the notification text. The directory tree is wiped after every
 * test so uids never leak between tests.
 */
package com.rennotix.bytesinsight;

import static com.rennotix.bytesinsight.BytesInsightServiceTest.KBase;
import static com.rennotix.bytesinsight.BytesInsightServiceTest.launch;
import static com.rennotix.bytesinsight.BytesInsightServiceTest.poll;
import static com.rennotix.bytesinsight.BytesInsightServiceTest.text;
import static com.rennotix.bytesinsight.BytesInsightServiceTest.totals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.rennotix.bytesinsight.compat.TrafficStatsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Needs a writable /proc/uid_stat: run under stubs/uid-stat, as the README's test command does. */
@RunWith(RobolectricTestRunner.class)
public class AppStatsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/** Writes a uid's counter files as the kernel would. */
	private static void counters(final int uid, final String rcv, final String snd) throws IOException {
		// mkdirs is harmless when the uid directory already exists, so a test can rewrite the same
		// uid's counters repeatedly.
		final File dir = new File("/proc/uid_stat/" + uid);
		dir.mkdirs();
		// Files.write truncates an existing file, so each call fully replaces the previous counter
		// value.
		Files.write(new File(dir, "tcp_rcv").toPath(), rcv.getBytes());
		Files.write(new File(dir, "tcp_snd").toPath(), snd.getBytes());
	}

	private static void counters(final int uid, final long rcv) throws IOException {
		// Sets only the receive counter and fixes the send counter at 0, which keeps per-app
		// growth equal to the receive growth.
		counters(uid, rcv + "\n", "0\n");
	}

	/** Installs one package a label, all under the uid. */
	private void install(final int uid, final String... labels) {
		final String[] packages = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final PackageInfo info = new PackageInfo();
			// Package names follow "app<uid>.<index>", so two labels under one uid still get
			// distinct packages.
			info.packageName = packages[i] = "app" + uid + "." + i;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.uid = uid;
			info.applicationInfo.nonLocalizedLabel = labels[i];
			shadowOf(mApp.getPackageManager()).installPackage(info);
		}
		// Mapping the uid to every installed package is what lets a uid carrying two labels
		// resolve to both of them.
		shadowOf(mApp.getPackageManager()).setPackagesForUid(uid, packages);
	}

	@After public void clearCounters() {
		// Files are deleted before their directory because File.delete fails on a non-empty
		// directory.
		for (final File dir : new File("/proc/uid_stat").listFiles()) {
			for (final File file : dir.listFiles()) file.delete();
			dir.delete();
		}
	}

	@Test public void notificationNamesTopAppAndListsRecentFirst() throws Exception {
		install(10001, "Browser");
		install(10002, "Maps");
		counters(10001, 1000);
		counters(10002, 1000);
		totals(KBase, KBase);
		launch();
		// Browser's base at launch was 1000, so its growth is 204800 bytes, shown as 200K. Total
		// receive growth is also raised so the poll has traffic to report.
		counters(10001, 1000 + 200 * 1024);
		totals(KBase + 300 * 1024, KBase);
		assertEquals("200K - Browser", text(poll(3), Notification.EXTRA_TEXT));
		counters(10002, 1000 + 100 * 1024);
		totals(KBase + 400 * 1024, KBase);
		final Notification notification = poll(3);
		// Maps grew by 102400 bytes, and the newest grower takes the main text line.
		assertEquals("100K - Maps", text(notification, Notification.EXTRA_TEXT));
		// Expanded lines are ordered most recent first, so Maps precedes the earlier Browser
		// entry.
		assertEquals("[100K - Maps, 200K - Browser]", Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
	}

	@Test public void namesSystemTelephonyLabelsJoinedAndUnknown() throws Exception {
		install(10011, "Mail");
		install(10012, "Mail", "Calendar");
		final int[] uids = { 1000, 1001, 10011, 10012, 10013 };
		// Each uid's receive counter equals the uid itself, so every looked-up value identifies
		// which uid the name came from.
		for (final int uid : uids) counters(uid, uid);
		final Map<String, Long> stats = new LinkedHashMap<String, Long>();
		AppStats.getAppStats(mApp, stats, 0);
		// 1000 and 1001 get fixed names, 10012's two labels are joined with " & ", and uninstalled
		// 10013 falls back to "<Unknown App>".
		final String[] names = { "System", "Telephony", "Mail", "Mail & Calendar", "<Unknown App>" };
		for (int i = 0; i < uids.length; i++) assertEquals(names[i], Long.valueOf(uids[i]), stats.get(names[i]));
	}

	@Test public void resetStoresNewPerAppBases() throws Exception {
		install(10021, "Radio");
		counters(10021, 1000);
		totals(KBase, KBase);
		final Intent reset = new Intent(mApp, BytesInsightService.class).setAction(Constants.KActionResetBase);
		final ServiceController<BytesInsightService> service = launch();
		counters(10021, 500 * 1024);
		// Reset happens after the counter reached 500K, so that value becomes Radio's new base
		// instead of the 1000 stored at launch.
		service.withIntent(reset).startCommand(0, 2);
		counters(10021, 550 * 1024);
		totals(KBase + 100 * 1024, KBase);
		// 550K minus the 500K base gives 50K, which proves the launch-time base was replaced.
		assertEquals("50K - Radio", text(poll(3), Notification.EXTRA_TEXT));
	}

	@Test public void counterFileReadsNumberElseMinusOne() throws Exception {
		// A counter file is parsed as its number. The empty send file and the absent uid 10032
		// both yield -1.
		counters(10031, "12345\n", "");
		assertEquals(12345, TrafficStatsCompat.getUidRxBytes(10031));
		assertEquals(-1, TrafficStatsCompat.getUidTxBytes(10031));
		assertEquals(-1, TrafficStatsCompat.getUidRxBytes(10032));
	}
}
