/*
 * Posts a notification built from the intent's extras on the IntentService worker thread, and can
 * schedule itself through AlarmManager to handle an intent later. showDelayedNotification sets an
 * alarm that sends the intent back to this service. onHandleIntent then builds a notification that
 * opens GameActivity, passing along any launch URL. It uses Notification.Builder with a channel on
 * O and later, and NotificationCompat on older versions.
 */
package com.renverel.android.tools.pushnote;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.ea.games.simsfreeplay.GameActivity;
import com.ea.nimble.bridge.R;
import com.renverel.android.tools.DebugTools;
import com.renverel.android.tools.LocalNotification;

public class DelayedNotificationService extends IntentService {
	public DelayedNotificationService() {    
		super("DelayedNotificationService");
		DebugTools.logI("created");
	}
	
	// available extras for Intent passed in showDelayedNotification
	public final static String	EXTRA_REMINDER	= "reminder";
	public final static String	EXTRA_ID		= "id";			// int
	public final static String	EXTRA_MESSAGE	= "message";	// String
	public final static String	EXTRA_LAUNCH_URL = "launchURL";	// String
	
	public final static int		DEFAULT_NOTIFICATION_ID	= -2;
	public final static String 	EXTRA_LAUNCH_URL_MP_INVITE = "MultiplayerInvite";

	@Override
	protected void onHandleIntent(Intent intent) {
		DebugTools.logI("DelayedNotificationService: onHandleIntent");
		// Below API 15 the intent is ignored and no notification is shown.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return;
		}
		
		// Intents without an id all use -2, so they replace each other in a single notification
		// slot.
		final int id = intent.getIntExtra(EXTRA_ID, DEFAULT_NOTIFICATION_ID);
		
		final String message = intent.getStringExtra(EXTRA_MESSAGE);		
		final String url = intent.getStringExtra(EXTRA_LAUNCH_URL);
		boolean isMultiplayerInviteLink = false;
		if(null != url){	
			// Only URLs containing "MultiplayerInvite" get ticker text.
			isMultiplayerInviteLink = url.contains(EXTRA_LAUNCH_URL_MP_INVITE);
		}
			
		final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);		
		Notification notification;
		final long when  = System.currentTimeMillis();

		Intent launchIntent = new Intent( this, GameActivity.class );
		if(null != url) {
			launchIntent.putExtra(EXTRA_LAUNCH_URL, url);
		}
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
		// activity intent, because extras are not compared when intents are matched.
		final PendingIntent contentIntent = PendingIntent.getActivity( this, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT );
		getPackageManager().queryIntentActivities(launchIntent, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From O onward, a notification needs a channel id, taken here from LocalNotification.
			Notification.Builder builder = new Notification.Builder(getApplicationContext(),
					LocalNotification.GetDefaultChannelId(getApplicationContext()));
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(getResources().getString(R.string.app_name));
			builder.setContentText(message);
			builder.setSmallIcon(com.ea.games.simsfreeplay_rowpk.R.drawable.pn_icon);
			builder.setAutoCancel(true);
			builder.setWhen(when).build();

			if (isMultiplayerInviteLink) {
				builder.setTicker(message);
			}
			// BigTextStyle lets long messages expand beyond one line.
			builder.setStyle(new Notification.BigTextStyle().bigText(message));
			notification = builder.build();
		}
		else {
			NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(this.getApplicationContext());
			builderCompat.setContentIntent(contentIntent);
			builderCompat.setContentTitle(getResources().getString(R.string.app_name));
			builderCompat.setContentText(message);
			builderCompat.setSmallIcon(com.ea.games.simsfreeplay_rowpk.R.drawable.pn_icon);
			builderCompat.setAutoCancel(true);
			builderCompat.setWhen(when).build();

			if (isMultiplayerInviteLink) {
				builderCompat.setTicker(message);
			}

			notification = new NotificationCompat.BigTextStyle(builderCompat).bigText(message).build();
		}

		DebugTools.logI("DelayedNotificationService: showing notification id: " + id +" msg: " + message);
		try {
			// An exception from notify is logged and swallowed, so the service still finishes
			// normally.
			nm.notify(id, notification);
		} catch (Exception ex) {
			DebugTools.logI("DelayedNotificationService: Notification Exception: " + ex.toString());
		}
	}
	
	public Uri GetNotificationSoundUri()
	{
		return Uri.parse("android.resource://" + getPackageName() + "/raw/snusnu");
	}

	private boolean IsConnectedToNetwork() {
		ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mgr == null) {
			// System connectivity negotiated network interface is unavailable!
			return false;
		}
		NetworkInfo info = mgr.getActiveNetworkInfo();
		// True only when an active network exists and is both available and connected.
		return (info != null) && info.isAvailable() && info.isConnected();
	}
	
	// Schedules the intent to be handled again by this service after "seconds".
	public void showDelayedNotification( final Intent intent, final int seconds ) {
		// For example, 60 seconds gives now + 60,000 ms. The 1000L keeps large values from
		// overflowing int. ELAPSED_REALTIME counts time spent asleep but does not wake the device.
		long timeInMilliseconds = SystemClock.elapsedRealtime() + seconds * 1000L;
		
		int id = intent.getIntExtra(EXTRA_ID, DEFAULT_NOTIFICATION_ID);
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		DebugTools.logI("Notifications : showDelayedNotification: " + message + " " + seconds);
		
		// The id is the request code, so FLAG_CANCEL_CURRENT replaces only an earlier notification
		// with the same id. Each id keeps its latest scheduled notification pending.
		PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, timeInMilliseconds, pendingIntent);
	}
}
