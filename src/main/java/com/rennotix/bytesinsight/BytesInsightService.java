/*
 * A background service that, while the screen is on, polls traffic counters every 3 seconds. It
 * posts notification 0 with kilobytes received and sent since a stored base, and can also show the
 * top apps from AppStats. The bases live in the "stats" preferences and are reset by the reset
 * action, or whenever they are missing or larger than the current counters. Fifteen seconds after
 * the last posted update, the notification is demoted; a jump in traffic brings it back. Polling
 * stops once the screen is off, and a screen-on broadcast restarts it.
 */
package com.rennotix.bytesinsight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.InboxStyleEx;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class BytesInsightService extends Service {

	@Override
	public void onCreate() {
		Log.i("Service", "Starting service...");
		// The prefs are loaded first because isNetworkActive reads them. mMobileOnly is still
		// false here, so the support check below uses the total counters.
		mPrefs = getSharedPreferences(Constants.SharedPrefs.KNameDefault, MODE_PRIVATE);

		// TrafficStats returns -1 when counters are unsupported. The service stops before
		// mNtfBuilder is set, and onStartCommand and onDestroy test for that null.
		if (getRxBytes() == -1 || getTxBytes() == -1) {
			Toast.makeText(this, "Sorry, your device or ROM does not support network traffic statistics.", Toast.LENGTH_LONG).show();
			stopSelf();
			return;
		}

		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The bases must be valid before the first updater tick, because the tick subtracts them.
		loadStatsBase();
		if (isNetworkActive()) scheduleUpdaterIfNeeded(0);
		else stopSelf();
		registerReceiver(mUserScreenOnObserver, new IntentFilter(Intent.ACTION_SCREEN_ON));

		// The reset intent broadcasts KActionResetBase, limited to this package.
		final PendingIntent pending_reset_intent = PendingIntent.getBroadcast(this, 0, new Intent(Constants.KActionResetBase).setPackage(Constants.KPackageName), 0);
		final PendingIntent pending_settings_intent = PendingIntent.getActivity(this, 0, new Intent(this, BytesInsightSettings.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		mNtfBuilder = new NotificationCompat.Builder(this).setUsesChronometer(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mNtfBuilder.addAction(R.drawable.ic_action_reset, "Reset", pending_reset_intent);
			mNtfBuilder.addAction(R.drawable.ic_action_settings, "Settings", pending_settings_intent);
		} else mNtfBuilder.setContentIntent(pending_reset_intent);		// Below JB, tapping the notification resets the base.
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Reopened with MODE_MULTI_PROCESS so values written from another process are reloaded on
		// each start command.
		mPrefs = getSharedPreferences(Constants.SharedPrefs.KNameDefault, Context.MODE_MULTI_PROCESS);
		final boolean enabled = mPrefs.getBoolean("switch", true);
		final ComponentName observer_component = new ComponentName(getPackageName(), ConnectivityObserver.class.getName());
		// Enables or disables the ConnectivityObserver component to match the switch;
		// DONT_KILL_APP keeps this process running.
		getPackageManager().setComponentEnabledSetting(observer_component, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		// mNtfBuilder stays null when onCreate found no traffic statistics and stopped the service.
		if (! enabled || mNtfBuilder == null) {
			stopSelf();
			return START_NOT_STICKY;
		} else if (intent != null && Constants.KActionResetBase.equals(intent.getAction()))
			updateStatsBase();

		// Settings are read on every start, so a changed preference takes effect without
		// recreating the service.
		mMobileOnly = mPrefs.getBoolean("mobile_only", false);
		mAppStats = mPrefs.getBoolean("app_stats", true);

		// Cancels the pending demotion and the current notification so the next tick posts a fresh
		// one.
		mHandler.removeCallbacks(mStatusIconWiper);
		mNotificationManager.cancel(0);
		mNtfBuilder.setContentInfo(mMobileOnly ? "Mobile" : "All");
		return START_STICKY;
	}

	/**
	 * Resets the mobile and all-traffic bases together with one timestamp, then the per-app bases.
	 * It also clears mLastDelta and the app map so the next tick treats all usage as new.
	 */
	private void updateStatsBase() {
		final long now = System.currentTimeMillis();
		mStats.edit()
				.putLong("mobile_base_time", now).putLong("all_base_time", now)
				.putLong("mobile_rx_base", TrafficStats.getMobileRxBytes()).putLong("mobile_tx_base", TrafficStats.getMobileTxBytes())
				.putLong("all_rx_base", TrafficStats.getTotalRxBytes()).putLong("all_tx_base", TrafficStats.getTotalTxBytes())
				.commit();
		AppStats.saveStatsBase(this);
		mLastDelta = 0;
		mAppUsages.clear();
	}

	private boolean isNetworkActive() {
		final ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null) return false;

		final int network_type = network.getType();
		// When mobile_only is set, only TYPE_MOBILE counts; otherwise any non-negative network
		// type counts.
		return mPrefs.getBoolean("mobile_only", false) ? ConnectivityManager.TYPE_MOBILE == network_type : network_type >= 0;
	}

	@Override
	public void onDestroy() {
		// A null mNtfBuilder means onCreate returned before registerReceiver, and unregistering a
		// receiver that was never registered throws.
		mHandler.removeCallbacks(mPeriodicUpdater);
		mHandler.removeCallbacks(mStatusIconWiper);
		if (mNtfBuilder != null) unregisterReceiver(mUserScreenOnObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	private final Runnable mPeriodicUpdater = new Runnable() {

		@Override
		public void run() {
			final long start = System.nanoTime();
			final long rx_bytes = getRxBytes(), tx_bytes = getTxBytes();
			// Converts to KB; for example, 3,145,728 bytes above the base becomes 3072.
			final long rx_sample = (rx_bytes - getRxBytesBase()) / 1024, tx_sample = (tx_bytes - getTxBytesBase()) / 1024;
			final long new_delta = rx_sample + tx_sample;

			long threshold;
			try {
				// Sensitivity is scaled by the 3000 ms interval, so the default "10" gives a
				// threshold of 30 KB per tick.
				threshold = Long.parseLong(mPrefs.getString("sensitivity", "10")) * 3000 / 1000;
			} catch (final NumberFormatException e) {
				// Fall-through to use default sensitivity
				threshold = 10 * 3000 / 1000;
			}
			// Nothing is posted while the total since the base is below the threshold or has not
			// changed since the last post, but polling continues.
			if (new_delta < threshold || new_delta == mLastDelta) {
				scheduleUpdaterIfNeeded(3000);
				return;
			}

			// Foreground if network usage increase dramatically
			if (new_delta - mLastDelta > threshold) {
				mNtfBuilder.setPriority(Notification.PRIORITY_LOW);
				if (mSilent) {
					mNotificationManager.cancel(0);		// Force foreground notification update
					mSilent = false;
				}
			}

			String title = "Rx: " + makeUserFriendlySize(rx_sample) + ", Tx: " + makeUserFriendlySize(tx_sample);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) title = (mMobileOnly ? "Mobile " : "All ") + title;

			if (mAppStats) {
				// The threshold in KB is multiplied by 1000 and used as a byte threshold; 30
				// becomes 30000 bytes.
				final Pair<String, Long> recent = AppStats.getAppStats(BytesInsightService.this, mAppUsages, threshold * 1000);
				if (recent != null) {		// Large enough usage delta since last update.
					mNtfBuilder.setContentText(makeUserFriendlySize(recent.second / 1024) + " - " + recent.first);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						final InboxStyleEx expand = new InboxStyleEx();
						// Shows at most the last 6 map entries. Inserting each at index 0 reverses
						// them, so the app most recently moved to the end of the map is listed
						// first; with 8 entries, 2 are skipped.
						int skip_count = mAppUsages.size() - 6;
						for (final Map.Entry<String, Long> entry : mAppUsages.entrySet()) {
							if (skip_count-- > 0) continue;
							expand.addLine(0, makeUserFriendlySize(entry.getValue() / 1024) + " - " + entry.getKey());
						}
						expand.setSummaryText("Generated in " + (System.nanoTime() - start) / 1000000 + " ms");
						mNtfBuilder.setStyle(expand);
					}
				}
			} else {
				mNtfBuilder.setContentText(null);
				mNtfBuilder.setStyle(null);
			}

			// setWhen uses the base time, so the chronometer counts from the last reset. The small
			// icon's level is new_delta cast to int.
			final Notification notification = mNtfBuilder.setWhen(getBytesBaseTime()).setContentTitle(title).setSmallIcon(R.drawable.ic_small_bytes, (int) new_delta).build();
			mNotificationManager.notify(0, notification);

			// Restarting the wiper makes it fire 15 s after the latest post, not after an earlier
			// one.
			mHandler.removeCallbacks(mStatusIconWiper);
			mHandler.postDelayed(mStatusIconWiper, 15000);
			mLastDelta = new_delta;

			scheduleUpdaterIfNeeded(3000);
		}
	};

	/**
	 * Demotes the notification. On Jelly Bean and later it re-posts at PRIORITY_MIN; on older
	 * versions it rebuilds with a hidden icon and an extreme when value. mSilent records the
	 * demotion.
	 */
	private final Runnable mStatusIconWiper = new Runnable() {
		@Override
		public void run() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mNotificationManager.cancel(0);
				mNotificationManager.notify(0, mNtfBuilder.setPriority(Notification.PRIORITY_MIN).build());
			} else {
				final Notification notification = mNtfBuilder.build();
				notification.when = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Long.MIN_VALUE + 1 : Long.MAX_VALUE;
				notification.icon = R.drawable.ic_hidden;
				mNotificationManager.notify(0, notification);
			}
			mSilent = true;
		}
	};

	/**
	 * 512 becomes "512K" and 1536 becomes "1.50M"; Locale.US keeps a dot as the decimal mark.
	 */
	protected static CharSequence makeUserFriendlySize(final long kilobytes) {
		return kilobytes < 1024 ? kilobytes + "K" : String.format(Locale.US, "%.2fM", kilobytes / 1024.0f);
	}

	/**
	 * Removing first prevents two update chains from running at once. While the screen is off
	 * nothing is posted, so polling ends until the screen-on receiver calls this again.
	 */
	private void scheduleUpdaterIfNeeded(final long delay) {
		mHandler.removeCallbacks(mPeriodicUpdater);
		if (mPowerManager.isScreenOn()) mHandler.postDelayed(mPeriodicUpdater, delay);
	}

	private void loadStatsBase() {
		mStats = getSharedPreferences("stats", MODE_PRIVATE);
		final long rx_base = getRxBytesBase(), tx_base = getTxBytesBase();
		// The bases are rebuilt when missing (-1) or above the current counters, as happens when
		// the counters restart from zero.
		if (rx_base < 0 || tx_base < 0 || getRxBytes() - rx_base < 0 || getTxBytes() - tx_base < 0) updateStatsBase();
	}

	private long getRxBytes() {
		return mMobileOnly ? TrafficStats.getMobileRxBytes() : TrafficStats.getTotalRxBytes();
	}
	private long getTxBytes() {
		return mMobileOnly ? TrafficStats.getMobileTxBytes() : TrafficStats.getTotalTxBytes();
	}
	/**
	 * -1 as the default marks a base that has never been saved.
	 */
	private long getRxBytesBase() {
		return mStats.getLong(mMobileOnly ? "mobile_rx_base" : "all_rx_base", -1);
	}
	private long getTxBytesBase() {
		return mStats.getLong(mMobileOnly ? "mobile_tx_base" : "all_tx_base", -1);
	}
	private long getBytesBaseTime() {
		final String key = mMobileOnly ? "mobile_base_time" : "all_base_time";
		long time = mStats.getLong(key, 0);
		// A missing time is stored as now on first read, so the chronometer keeps a fixed start.
		if (time == 0) mStats.edit().putLong(key, time = System.currentTimeMillis()).commit();
		return time;
	}

	private final BroadcastReceiver mUserScreenOnObserver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			scheduleUpdaterIfNeeded(0);
		}
	};

	private PowerManager mPowerManager;
	private SharedPreferences mStats, mPrefs;
	private boolean mMobileOnly;		// Consider only mobile traffic, instead of all traffic.
	private boolean mAppStats;
	/**
	 * Set after the wiper demotes the notification; cleared by the next large jump.
	 */
	private boolean mSilent;
	/**
	 * Total KB at the last posted notification; reset to 0 along with the bases.
	 */
	private long mLastDelta;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNtfBuilder;

	/**
	 * Insertion order matters: getAppStats moves the top app to the end, and the expanded view
	 * lists from the end.
	 */
	private final Map<String, Long> mAppUsages = new LinkedHashMap<String, Long>();
	/**
	 * Bound to the looper of the thread that created the service, so the runnables run in turn
	 * with the lifecycle callbacks.
	 */
	private final Handler mHandler = new Handler();
}
