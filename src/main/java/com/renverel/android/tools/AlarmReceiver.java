package com.renverel.android.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "LN JAVA";
	private final Handler handler = new Handler();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ShutReceiver.onBootCompleted(context);
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			// An unlock re-arms alarms only after a recorded shutdown. Boot and other actions
			// always fall through.
			if (!ShutReceiver.wasShutdown(context)) return;
		}

		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		
		// Alarms are rebuilt after a 3-second delay instead of during the broadcast itself. The
		// broadcast is kept open until then, so the process is not ended before.
		final PendingResult result = goAsync();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LocalNotification.updateAlarms(context, true);
				result.finish();
			}
		}, 3000);
	}
	
}
