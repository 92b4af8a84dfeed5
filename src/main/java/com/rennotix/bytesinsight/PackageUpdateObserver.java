/*
 * Starts BytesInsightService through launchService when the inherited base class calls
 * onPackageUpdated.
 */
package com.rennotix.bytesinsight;

import android.content.Context;

import com.rennotix.android.pattern.update.AbstractPackageUpdateObserver;

public class PackageUpdateObserver extends AbstractPackageUpdateObserver {

	@Override protected void onPackageUpdated(final Context context) {
		BytesInsightSettings.launchService(context);
	}
}
