/*
 * Measures per-app network traffic, using the subdirectory names of /proc/uid_stat as the list of
 * uids. saveStatsBase records each uid's current received-plus-sent byte total as a base in the
 * "app_stats" preferences. getAppStats later subtracts those bases to get usage since the
 * snapshot. It updates a caller-owned map from app name to usage and returns the app whose usage
 * grew most since the last call. Names for uids are resolved through PackageManager and kept in a
 * static cache.
 */
package com.rennotix.bytesinsight;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.rennotix.bytesinsight.compat.TrafficStatsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppStats {

	/**
	 * Maps a uid to its display name. Entries are added but never removed, so a uid keeps the name
	 * it was first given for the life of the process.
	 */
	private static SparseArray<String> mUidNameCache = new SparseArray<String>();

	/**
	 * Replaces every stored base with the current totals. A uid whose counter is negative or whose
	 * total is zero gets no entry, so getAppStats later uses a base of 0 for it.
	 */
	public static void saveStatsBase(final Context context) {
		final List<Pair<Integer, Long>> all_uid_bytes = getAllUidBytes();
		if (all_uid_bytes.isEmpty()) return;		// Cannot get all uid entries, abort this snapshot operation.

		final SharedPreferences prefs = context.getSharedPreferences("app_stats", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		// Clearing first drops bases of uids that are no longer listed, so old values are not
		// subtracted later.
		editor.clear();
		for (final Pair<Integer, Long> uid_bytes : all_uid_bytes) {
			final int uid = uid_bytes.first;
			final long rx_base = TrafficStatsCompat.getUidRxBytes(uid);
			final long tx_base = TrafficStatsCompat.getUidTxBytes(uid);
			if (rx_base < 0 || tx_base < 0) continue;

			final long app_base = rx_base + tx_base;
			if (app_base == 0) continue;

			editor.putLong(String.valueOf(uid), app_base);
			Log.d("AppStats", "Uid " + uid + " traffic base: " + app_base);
		}
		editor.commit();
	}

	/**
	 * Returns null when the uid list cannot be read or when no app passed the threshold and grew.
	 * Example with threshold 30000: an app with base 1000 and counter 51000 has usage 50000; if
	 * stats held 20000 for it, the growth is 30000 and it becomes the top candidate.
	 */
	public static Pair<String /* top_app */, Long /* usage_b */> getAppStats(final Context context, final Map<String, Long> stats, final long threshold) {
		final int[] uids = getStatsUids();
		if (uids == null) return null;

		final PackageManager pm = context.getPackageManager();
		final SharedPreferences prefs = context.getSharedPreferences("app_stats", Context.MODE_PRIVATE);

		String top_app = null;
		// threshold_delta_b holds the largest growth seen so far. Starting at 0 means an app must
		// grow to win, and on a tie the earlier uid keeps the lead.
		long threshold_delta_b = 0, top_usage_b = 0;
		for (final int uid : uids) {
			// With no snapshot entry the base is 0, so usage is the full counter.
			final long base = prefs.getLong(String.valueOf(uid), 0), usage_b = getUidBytes(uid) - base;
			if (usage_b <= threshold) continue;
			final String uid_name = getUidName(pm, uid);
			// put returns the previous usage, or null on first sight, which counts as growth from
			// 0.
			final Long last_usage_b = stats.put(uid_name, usage_b);

			final long delta_b = usage_b - (last_usage_b == null ? 0 : last_usage_b);
			if (delta_b > threshold_delta_b) {
				stats.remove(uid_name);
				stats.put(uid_name, usage_b);		// Move to the end of insertion order.
				top_app = uid_name;
				top_usage_b = usage_b;
				threshold_delta_b = delta_b;
			}
		}
		return threshold_delta_b == 0 ? null : new Pair<String, Long>(top_app, top_usage_b);
	}

	/**
	 * SYSTEM_UID and PHONE_UID get fixed labels with no lookup; other uids are queried once and
	 * then cached.
	 */
	private static String getUidName(final PackageManager pm, final int uid) {
		String name = null;
		switch (uid) {
		case Process.SYSTEM_UID:	name = "System"; break;
		case Process.PHONE_UID:		name = "Telephony"; break;
		default:
			name = mUidNameCache.get(uid);		// Cached after the first query.
			if (name != null) break;
			name = queryUidName(pm, uid);
			mUidNameCache.put(uid, name);
			break;
		}
		return name;
	}

	/**
	 * Returns "<Unknown App>" when the uid has no packages or every lookup fails. For one package
	 * it returns that package's label. For several, it returns the first non-empty sharedUserLabel
	 * found, or else all labels joined by " & ".
	 */
	private static String queryUidName(final PackageManager pm, final int uid) {
		final String[] packages = pm.getPackagesForUid(uid);
		if (packages == null) return "<Unknown App>";

		if (packages.length == 1) {
			String app_name = "<Unknown App>";
			try {
				final ApplicationInfo ai = pm.getApplicationInfo(packages[0], 0);
				app_name = ai.loadLabel(pm).toString();
			} catch (final NameNotFoundException e) { /* Ignore */ }
			return app_name;
		}

		// Multiple packages with same uid, probably shared-user-id.
		final StringBuilder apps = new StringBuilder();
		for (final String package_name : packages)
			try {
				final PackageInfo info = pm.getPackageInfo(package_name, 0);
				if (info.sharedUserLabel != 0) {
					final String shared_user_label = pm.getText(package_name, info.sharedUserLabel, info.applicationInfo).toString();
					if (!TextUtils.isEmpty(shared_user_label)) return shared_user_label;
				}

				apps.append(info.applicationInfo.loadLabel(pm)).append(" & ");
			} catch (final NameNotFoundException e) { /* Ignore */ }
		if (apps.length() == 0) return "<Unknown App>";
		// Drops the trailing " & " (three characters); "A & B & " becomes "A & B".
		return apps.substring(0, apps.length() - 3);
	}

	/**
	 * Returns an empty list when the uid directory cannot be listed; saveStatsBase takes that
	 * emptiness as the signal to abort.
	 */
	private static List<Pair<Integer, Long>> getAllUidBytes() {
		final int[] uids = getStatsUids();
		if (uids == null) return Collections.emptyList();
		final List<Pair<Integer, Long>> all_uid_bytes = new ArrayList<Pair<Integer, Long>>(uids.length);
		for (final int uid : uids)
			all_uid_bytes.add(new Pair<Integer, Long>(uid, getUidBytes(uid)));
		return all_uid_bytes;
	}

	/**
	 * Returns null when the directory cannot be listed. Names that are not numbers are logged and
	 * skipped.
	 */
	private static int[] getStatsUids() {
		// Each sub dir name in /proc/uid_stat is a uid.
		final File stats = new File("/proc/uid_stat/");
		final String[] sub_dirs = stats.list();
		if (sub_dirs == null) return null;		// Access to apps' statistics is prohibited

		final int[] uids = new int[sub_dirs.length];
		int count = 0;
		for (final String sub_dir : sub_dirs) {
			try {
				final int uid = Integer.parseInt(sub_dir);
				// Only uids from SYSTEM_UID to LAST_APPLICATION_UID inclusive are kept.
				if (uid < Process.SYSTEM_UID) continue;
				if (uid > Process.LAST_APPLICATION_UID) continue;
				uids[count++] = uid;
			} catch (final NumberFormatException e) {
				Log.w("AppStats", "Skip non uid entry: " + sub_dir);
			}
		}
		// Trims the array to the uids actually kept; for example, 5 entries with 2 skipped yields
		// an array of 3.
		if (count < uids.length) {
			final int[] trimmed = new int[count];
			System.arraycopy(uids, 0, trimmed, 0, count);
			return trimmed;
		}
		return uids;
	}

	private static long getUidBytes(final int uid) {
		return TrafficStatsCompat.getUidRxBytes(uid) + TrafficStatsCompat.getUidTxBytes(uid);
	}
}
