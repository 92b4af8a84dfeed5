/*
 * Base receiver that narrows package-replacement broadcasts down to updates of this app and hands
 * the receiving context to the subclass hook, which does the actual work.
 */
package com.rennotix.android.pattern.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Calls onPackageUpdated when this app itself was replaced: on MY_PACKAGE_REPLACED, or on
 * PACKAGE_REPLACED whose data names this app's package.
 */
public abstract class AbstractPackageUpdateObserver extends BroadcastReceiver {

	@Override public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final Uri data = intent.getData();
		// PACKAGE_REPLACED carries a "package:" URI whose scheme-specific part is the package
		// name. A missing URI makes the condition false, so the intent is ignored rather than
		// throwing.
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) || (Intent.ACTION_PACKAGE_REPLACED.equals(action)
				&& data != null && context.getPackageName().equals(data.getSchemeSpecificPart())))
			onPackageUpdated(context);
	}

	protected abstract void onPackageUpdated(final Context context);
}
