/*
 * Decides on each connectivity broadcast whether BytesInsightService should run. With
 * "mobile_only" on, the service runs only on a mobile network, and per-app statistics in the
 * "stats" file are cleared when off mobile. Otherwise the service stops only when the broadcast
 * reports no connectivity.
 */
package com.rennotix.bytesinsight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityObserver extends BroadcastReceiver {

	@Override public void onReceive(final Context context, final Intent intent) {
		boolean network_active = true;
		final SharedPreferences prefs = context.getSharedPreferences(Constants.SharedPrefs.KNameDefault, Context.MODE_PRIVATE);
		if (prefs.getBoolean("mobile_only", false)) {
			// The network type comes from the "networkType" extra, else the "networkInfo" extra,
			// else the active network; -1 remains when none is available, which counts as not
			// mobile.
			int type = -1;
			if (intent.hasExtra("networkType")) {
				type = intent.getIntExtra("networkType", -1);
			} else {
				final NetworkInfo network_info = intent.getParcelableExtra("networkInfo");
				if (network_info != null) type = network_info.getType();
				else {
					final NetworkInfo active_network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					if (active_network != null) type = active_network.getType();
				}
			}
			if (type != ConnectivityManager.TYPE_MOBILE && prefs.getBoolean("app_stats", true) && ! intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				// Reset per-app statistics when off the mobile network, unless connectivity is explicitly reported as lost.
				final SharedPreferences stats = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
				stats.edit().clear().commit();
			}
			// For example, a Wi-Fi type gives false here, so the service is stopped below.
			network_active = type == ConnectivityManager.TYPE_MOBILE;
		} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) network_active = false;

		if (network_active) {
			context.startService(new Intent(context, BytesInsightService.class));
		} else {
			context.stopService(new Intent(context, BytesInsightService.class));
		}
	}
}
