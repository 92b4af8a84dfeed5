/*
 * Passes every broadcast it receives on to BytesInsightService with the same action, such as the
 * reset-base action.
 */
package com.rennotix.bytesinsight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BytesBaseUpdater extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		context.startService(new Intent(context, BytesInsightService.class).setAction(intent.getAction()));
	}
}
