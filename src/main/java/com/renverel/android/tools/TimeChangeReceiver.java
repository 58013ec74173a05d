/*
 * On any broadcast it receives, synchronously clears every stored notification record, cancels the
 * wake-up alarm and removes shown notifications.
 */
package com.renverel.android.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TimeChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "LN JAVA";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LocalNotification.cancelAllScheduledSync(context);		
	}
	
}
