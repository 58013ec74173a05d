/*
 * Schedules local notifications by saving each one as a pipe-joined record in a SharedPreferences
 * file keyed by its name, then calling updateAlarms. updateAlarms issues every record whose time
 * has passed, deletes it, and arms one AlarmManager wake-up broadcast for the earliest record
 * still waiting. Entry points that take no Context run on the UI thread of the activity from
 * AndroidTools; the sync variant runs at once on the caller's thread with the Context it is given.
 * Issued notifications take ids from a persisted counter and are recorded by name in a second
 * preferences file, so a later cancel by name can remove them from the status bar. The
 * download-progress notification reuses one fixed id instead. On API 26+ the channels come from
 * initNotificationChannels, and an issued notification with no channel id falls back to the
 * default channel.
 */
package com.renverel.android.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ea.games.simsfreeplay.GameActivity;
import com.ea.games.simsfreeplay_rowpk.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

// =======================================
// implementation of OS-level notification
// with Status Bar icon and native sound.
// This code uses Android notification and alarm manager APIs.

public final class LocalNotification 
{
	/**
	 * Compile-time false, so LogVerbose, LogInfo and LogError print nothing; the catch blocks that
	 * call Log.e directly still log.
	 */
	static final boolean LN_LOGGING = false;

	public static void LogVerbose(String msg)
	{
		if ( LN_LOGGING )
			Log.d( TAG, msg ); 
	}
	
	public static void LogInfo(String msg)
	{
		if ( LN_LOGGING )
			Log.i( TAG, msg ); 
	}
	
	public static void LogError(String msg)
	{
		if ( LN_LOGGING )
			Log.e( TAG, msg ); 
	}
	
	private static final char ALARM_VALUE_DELIM = '|'; // alarm value separator for storage
	
	// notification initialization
	static boolean isStartFromNotification()
	{
		// True for any non-empty NotificationName, including the push marker, so a push launch
		// also counts here.
		return !getNotificationName().equals( "" );
	}
	
	static boolean isStartFromPushNotification()
	{
		// Only an exact match with RemoteNotification counts; a local notification's name leaves
		// this false.
		return getNotificationName().equals( RemoteNotification );
	}

	static String getNotificationName()
	{
		return NotificationName;
	}
	

	// ============================
	// interface implementation

	static void scheduleNotification( final String locale, final String name, final long time, final String msg, final String title, final String action, final String channelId, final String sound, final int badgeIncrement )
	{
		// The work is posted through _run to the activity's UI thread, so
		// AndroidTools.getActivity() must be non-null, and the record exists only once the
		// runnable has run.
		_run(new Runnable() {
			public void run() {
				LogVerbose( "scheduleNotification: name=" + name + ", msg=" + msg + ", title=" + title + ", action=" + action + ", channelId=" + channelId + ", sound=" + sound + ", bI=" + badgeIncrement );
				try
				{
					// The time is given in seconds; for example 90 becomes 90000 ms, and the
					// Calendar round-trip keeps that millisecond value unchanged.
					long nMS = time * 1000l ; // convert to milliseconds
					Calendar pend = Calendar.getInstance();
					pend.setTimeInMillis( nMS );
					
					Context ctx = AndroidTools.getActivity().getApplicationContext();

					SharedPreferences sp = ctx.getSharedPreferences( ALARM_STORAGE, SP_MODE );

					// Writes the v4 layout (message, title, action, sound, time, locale, channel
					// id), so the index constants read it back directly; badgeIncrement is only
					// logged and is not stored.
					String value = implodeStrings( Arrays.asList( msg, title, action, sound, Long.toString( pend.getTimeInMillis() ), locale, channelId ), ALARM_VALUE_DELIM );
					
					SharedPreferences.Editor editor = sp.edit();
					// Storing under an existing name replaces the earlier record, so one name
					// holds at most one pending notification.
					editor.putString( name, value ).commit();

					
					// Reconciles at once: a time already in the past issues the notification right
					// here, while a future time can move the wake-up earlier.
					updateAlarms(ctx, false);
					
				} catch ( Throwable t ) {
					Log.e( TAG, "scheduleNotification error: " + t.getMessage() );
				}
			}
		});
	}
	
	static void cancelScheduledNotification( final String name )
	{
		_run(new Runnable() {
			public void run() {
				LogVerbose( "cancelScheduledNotification: " + name );
				try
				{
					final Context ctx = AndroidTools.getActivity().getApplicationContext();
					
					if ( ctx != null )
					{
						SharedPreferences sp = ctx.getSharedPreferences( ALARM_STORAGE, SP_MODE );
						
						// A pending record takes precedence: it is removed and updateAlarms
						// re-arms the wake-up for the records that remain.
						if ( sp.contains( name ) )
						{
							sp.edit().remove( name ).commit();
							updateAlarms(ctx, false);
						} else {
							// check if associated notification is currently active
							sp = ctx.getSharedPreferences( NOTIFICATION_STORAGE, SP_MODE );
							
							if ( sp.contains( name ) )
							{
								// The 0 default is never used because contains was checked first.
								// The shown notification is cancelled and its name-to-id entry
								// removed, so a second cancel finds nothing.
								final int id = sp.getInt( name, 0 );

								LogVerbose( "cancelScheduledNotification: " + name + " cancel id=" + id );

								GetNM(ctx).cancel( id );
								sp.edit().remove( name ).commit();
							} else {
								// Names issued on the fixed download-progress id are never stored
								// with an id, so they always end up here.
								LogVerbose( "cancelScheduledNotification: " + name + " couldn't match id" );
							}
							
						}
					}
				} catch ( Exception e ) {
					Log.e( TAG, "error (1): " + e );
				}
			}
		});
	}

	//get default channel
	public static final String GetDefaultChannelId(Context context)
	{
		return context.getString(R.string.main_channel_id);
	}

	//downloads channel, falls back to the default channel
	public static final String GetDownloadsChannelId(Context context)
	{
		String downloadsChannelId = context.getString(R.string.downloads_channel_id);
		// An empty resource string counts as unset, which sends downloads to the default channel.
		if(downloadsChannelId == null || downloadsChannelId.isEmpty())
		{
			return GetDefaultChannelId(context);
		}
		return downloadsChannelId;
	}

	/**
	 * Holds channel settings before creation. The defaults give default importance with lights,
	 * vibration and sound off, and the constructor reads its three resource strings through the
	 * current activity.
	 */
	static private final class ChannelConfig
	{
		String m_Id           = "";
		String m_Name         = "";
		String m_Desc         = "";
		int    m_Importance   = NotificationManager.IMPORTANCE_DEFAULT;
		boolean m_EnableLights = false;
		boolean m_EnableVibration = false;
		boolean m_EnableSound = false;
		
		public ChannelConfig(int res_Id, int res_Name, int res_Desc) 
		{
			m_Id = AndroidTools.getActivity().getResources().getString(res_Id);
			m_Name = AndroidTools.getActivity().getResources().getString(res_Name);
			m_Desc = AndroidTools.getActivity().getResources().getString(res_Desc);
		}
	}
	
	/**
	 * Does nothing below API 26 or for a null config; otherwise it builds a channel from the
	 * config and registers it with the system notification manager.
	 */
	public static void CreateNotificationChannel(ChannelConfig info) 
	{
		// Create the NotificationChannel, but only on API 26+ because    
		// the NotificationChannel class is new and not in the support library        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{            
			if(info == null)
			{
				return;
			}

 			final NotificationManager notificationManager = (NotificationManager) AndroidTools.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager == null)
			{
				LogError("CreateNotificationChannel: Cannot find NotificationManager");
				return;
			}

			final NotificationChannel notificationChannel = new NotificationChannel(info.m_Id, info.m_Name, info.m_Importance);
			notificationChannel.setDescription(info.m_Desc);
 			notificationChannel.enableLights(info.m_EnableLights);
			if(info.m_EnableLights)
			{
				// The light color is set only when lights are enabled, and it is a fixed opaque
				// ARGB value.
				notificationChannel.setLightColor(Color.argb(255,63,174,42));
			}

			notificationChannel.enableVibration(info.m_EnableVibration);

			if(info.m_EnableSound)
			{
				AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();

				notificationChannel.setSound( Uri.parse( ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AndroidTools.getActivity().getPackageName() + "/raw/" + "snusnu"), attributes);
			}
				
			notificationManager.createNotificationChannel(notificationChannel);
			LogInfo("CreateNotificationChannel: Created channel " + info.m_Name + " : " + info.m_Desc);
	   	}        
	}

	public static void initNotificationChannels()
	{
		// Create the NotificationChannel, but only on API 26+ because 
		// the NotificationChannel class is new and not in the support library        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{            
			// Registers five channels. All but the downloads channel turn on lights, vibration and
			// sound; downloads keeps them off and uses low importance.
			ChannelConfig defaultChannel = new ChannelConfig(R.string.main_channel_id, R.string.main_channel_name, R.string.main_channel_description);
			defaultChannel.m_EnableLights = true;
			defaultChannel.m_EnableVibration = true;
			defaultChannel.m_EnableSound = true;
			CreateNotificationChannel(defaultChannel);

		      ChannelConfig downloadsChannel = new ChannelConfig(R.string.downloads_channel_id, R.string.downloads_channel_name, R.string.downloads_channel_description);                        
		      downloadsChannel.m_Importance = NotificationManager.IMPORTANCE_LOW;
		      CreateNotificationChannel(downloadsChannel);

		      ChannelConfig eventsChannel = new ChannelConfig(R.string.event_channel_id, R.string.event_channel_name, R.string.event_channel_description);                        
		      eventsChannel.m_EnableLights = true;
		      eventsChannel.m_EnableVibration = true;
		      eventsChannel.m_EnableSound = true;
	     	 	CreateNotificationChannel(eventsChannel);                        

		      ChannelConfig actionChannel = new ChannelConfig(R.string.action_channel_id, R.string.action_channel_name, R.string.action_channel_description);                        
		      actionChannel.m_EnableLights = true;
		      actionChannel.m_EnableVibration = true;
		      actionChannel.m_EnableSound = true;
		      CreateNotificationChannel(actionChannel);                        

	      	ChannelConfig constructionChannel = new ChannelConfig(R.string.construction_channel_id, R.string.construction_channel_name, R.string.construction_channel_description);                        
	      	constructionChannel.m_EnableLights = true;
		      	constructionChannel.m_EnableVibration = true;
		      	constructionChannel.m_EnableSound = true;
	      	CreateNotificationChannel(constructionChannel);                        
	   	}
	}

	
	static void cancelAllScheduledSync( Context ctx )
	{
		LogVerbose( "syncCancelAllScheduled" ); 
		try {
			// Unlike cancelAllScheduled, this runs immediately on the caller's thread with the
			// Context passed in, so it does not depend on the activity.
			runCancelAllScheduled(ctx);
		} catch ( Exception e ) {
			Log.e( TAG, "error (2): " + e );
		}
	}

	static void runCancelAllScheduled(Context ctx)
	{
		if( ctx != null )
		{
			// Clearing every record makes updateAlarms take its empty branch. Because
			// fromShutdownRecipient is false, that branch cancels the wake-up and also removes
			// every notification this app is showing.
			ctx.getSharedPreferences( ALARM_STORAGE, SP_MODE ).edit().clear().commit();
			updateAlarms(ctx, false);
		}
		else
		{
			Log.e( TAG, "runCancelAllScheduled ERROR no Context!" );
		}
	}


	static void cancelAllScheduled()
	{
		_run(new Runnable() {
			public void run() {
				LogVerbose( "runCancelAllScheduled" ); 
				try {
					// Runs on the UI thread and uses the activity's application context.
					runCancelAllScheduled(AndroidTools.getActivity().getApplicationContext());
				} catch ( Exception e ) {
					Log.e( TAG, "error: " + e.getMessage() );
				}
			}
		});
	}
	
	// this is called from updateAlarms when a stored alarm is due
	public final static void issueNotification(Context context, final String locale, final String name, final String msg, final String title, final String sound, final String action, final String channelId)
	{

		// Below API 15 nothing is shown or recorded, although updateAlarms still deletes the due
		// record.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
		{
			return; // notifications not supported
		}

		LogVerbose( "issueNotification name=" + name + " title=" + title + " msg=" + msg );
		if ( action.length() > 0 ) 
			LogVerbose( "onReceive action=" + action );

		// the intent will send us back
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent( new ComponentName(context.getPackageName(), GameActivity.class.getName()) );
		intent.putExtra( "LocalNotificationName", name );
		// PendingIntents are matched by action but not by extras, so a per-name action keeps one
		// notification's intent from replacing another's name extra.
		intent.setAction( "LocalNotificationAction_" + name ); // need unique action to allow concurrent receive
		
		//create a pending-intent to wake-up new instance of app
		int flags = 0;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flags );

		String strTitle = title;
		// A null or empty title falls back to the app name in the stored locale, and to an empty
		// string if that lookup returns null.
		if ( title == null || title.length() == 0 ) 
		{ // no title given, fall back to the localized app name
			strTitle = AndroidTools.getStringInLanguage(context, locale, R.string.app_full_name);
			if(strTitle == null)
			{
				strTitle = "";
			}
		}

		String enabledChannelId = channelId;
		if(enabledChannelId == null || enabledChannelId.isEmpty())
		{
			enabledChannelId = GetDefaultChannelId(context);
		}

		//setup notification
		Notification notif;
		// API 26+ must pass a channel to the builder; older versions use the compat builder
		// without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			final Notification.Builder builder = new Notification.Builder(context, enabledChannelId)
			.setContentIntent(contentIntent)
			.setSmallIcon(_getIcon())
			.setAutoCancel(true)
			.setContentTitle( strTitle )
			.setContentText( msg );
			
			// Only whether sound is non-empty matters: any value plays the system default sound,
			// not a named file.
			if ( sound.length() > 0 )
			{
			   // TODO config way to choose the default sound?
			   builder.setDefaults( Notification.DEFAULT_SOUND );
			}
			notif = builder.build();
		} else {
			final NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
			compatBuilder.setContentIntent(contentIntent);
			compatBuilder.setSmallIcon(_getIcon());
			compatBuilder.setAutoCancel(true);
			compatBuilder.setContentTitle( strTitle );
			compatBuilder.setContentText( msg );
			
			if ( sound.length() > 0 )
			{
   			 // TODO config way to choose the default sound?
   			 compatBuilder.setDefaults( Notification.DEFAULT_SOUND );
			}
			
			notif = compatBuilder.build();
		}

		if ( name.equals( "SIMSASSETDOWNLOADPROGRESS" ) )
		{
			// keep only ONE notification of download progress
			LocalNotification.LogVerbose( "issueNotification " + name + " on channel " + enabledChannelId ); 
			// The fixed id makes each new download-progress notification replace the previous one,
			// and it is never recorded in NOTIFICATION_STORAGE.
			GetNM(context).notify( AssetDownloadNotificationId, notif );			
		} else {
			// Every other issue takes a fresh id, so a name issued twice shows twice, and the
			// stored id points only at the latest one.
			final int id = _getIncrementalID(context);
			GetNM(context).notify(id, notif);
			
			// save notification to registry to allow cancel 
			context.getSharedPreferences( NOTIFICATION_STORAGE, SP_MODE ).edit().putInt( name, id ).commit();
			LocalNotification.LogVerbose( "issueNotification " + name + " id=" + id + " on channel " + enabledChannelId ); 
		}
	}

	public final static void cancelAssetDownloadNotification(Context context)
	{
		GetNM(context).cancel(AssetDownloadNotificationId);
	}

	// search & update current notification & alarm state
	public final static void updateAlarms(Context ctx, boolean fromShutdownRecipient)
	{
		LocalNotification.LogVerbose( "updateAlarms called" );

		final SharedPreferences sp = ctx.getSharedPreferences( ALARM_STORAGE, SP_MODE );

		// Each key is a notification name and each value is one stored record string.
		final Map<String, ?> alarms = sp.getAll();

		ArrayList<String> toDelete = new ArrayList<String>( 3 );

		if ( alarms.isEmpty() )
		{
			// With no records left, the single wake-up PendingIntent is cancelled; shown
			// notifications are cleared only when fromShutdownRecipient is false.
			GetAM(ctx).cancel( _createAlarmicIntent(ctx) );
			if ( ! fromShutdownRecipient )
			{
   			 LocalNotification.LogVerbose( "updateAlarms: cancelling all notifies" );
   			 GetNM(ctx).cancelAll();
			}
		} else {
		  final long now = System.currentTimeMillis();

		  LocalNotification.LogVerbose( "updateAlarms: NOW TIME is " + new Date(now) );
		  long nextAlarmTime = 0;
      // Looked up once before the loop and used for every record whose layout has no stored
      // channel id.
      final String channelId = GetDefaultChannelId(ctx);

		  for(Map.Entry<String, ?> entry : alarms.entrySet())
		  {
			LocalNotification.LogVerbose( "updateAlarms: processing " + (String)entry.getValue() );

			// The pattern also strips whitespace before each '|'. Trailing empty parts are
			// kept, so "m|t|a|s|5||" yields 7 parts and is read as v4; an empty channel id gets
			// the default channel when issued.
			String[] info = explodeString( (String)entry.getValue(), '|' );

			// upgrade older stored layouts to the current one
			switch ( info.length )
			{
			   case INDEXCOUNT_V1:
			   {
				   // v1 holds message, action, sound and time, so the title becomes empty and the
				   // locale "en"; for example "m|a|s|5" becomes {m, "", a, s, 5, en, default
				   // channel}.
				   info = new String[] { info[0], "", info[1], info[2], info[3], "en", channelId };
				   break;
			   }
			   case INDEXCOUNT_V2:
			   {
				   // v2 keeps its locale at position 4, so it is moved to LOCALE_INDEX.
				   info = new String[] { info[0], "", info[1], info[2], info[3], info[4], channelId };
				   break;
			   }
			   case INDEXCOUNT_V3:
            {
				   // v3 already matches the first six v4 positions, so only the default channel id
				   // is appended.
				   info = new String[] { info[MESSAGE_INDEX], info[TITLE_INDEX], info[ACTION_INDEX], info[SOUND_INDEX], info[TIME_INDEX], info[LOCALE_INDEX], channelId };
				   break;
            }
			   case INDEXCOUNT_V4:
            {
               // info is fine as is
               break;
            }
			}

			// Other part counts keep the split array. Fewer than five parts throw
			// ArrayIndexOutOfBoundsException at TIME_INDEX, and the catch deletes that record like
			// a parse error.
			try {
				final long alarmWhenMS = Long.parseLong( info[TIME_INDEX] );

				// Equal times count as due. For example, with now=1000 and records at 500, 3000
				// and 2000, the 500 record is issued and removed, and nextAlarmTime ends at 2000.
				if ( alarmWhenMS <= now )
				{
					// this notification is due issue it
					LocalNotification.LogVerbose( "updateAlarms: issuing notify msg:" + info[MESSAGE_INDEX] );
					
					issueNotification(ctx, info[LOCALE_INDEX], entry.getKey(), info[MESSAGE_INDEX], info[TITLE_INDEX], info[SOUND_INDEX], info[ACTION_INDEX], info[CHANNEL_ID_INDEX] );

					toDelete.add( entry.getKey() );
				} else {
					// 0 means no future record has been seen yet; a record at 0 or less is always
					// due, so it never reaches this branch.
					if ( 0 == nextAlarmTime || alarmWhenMS < nextAlarmTime )
						nextAlarmTime = alarmWhenMS;
				}
			} catch ( RuntimeException e ) { // catch parse errors
				toDelete.add( entry.getKey() );
			}
		  }

		  if ( 0 != nextAlarmTime )
		  {
			LocalNotification.LogVerbose( "next alarm set at " + new Date(nextAlarmTime) );
			
			// One system alarm covers all records. _createAlarmicIntent returns a matching
			// PendingIntent each time, so each set replaces the previous alarm, and the broadcast
			// goes to AlarmReceiver.
			GetAM(ctx).set( AlarmManager.RTC_WAKEUP, nextAlarmTime, _createAlarmicIntent(ctx) );
		  }
		}

		// now delete due alarms from prefs registry
		if ( ! toDelete.isEmpty() ) 
		{
			// Removals are collected during the loop and applied in one commit afterwards, rather
			// than editing while the map is being read.
			SharedPreferences.Editor edit = sp.edit();
			
			for ( String name: toDelete)
				edit.remove( name );
						
			edit.commit();
		}
		
		LocalNotification.LogVerbose( "updateAlarms end, SP entries " + sp.getAll().size() );
	}

	
	/**
	 * Puts delim only between parts: ["a","b",""] gives "a|b|", and an empty iterable gives "".
	 */
	public final static String implodeStrings( final Iterable<String> parts, final char delim )
	{
		final StringBuilder buffer = new StringBuilder();
		
		final Iterator<String> iter = parts.iterator();
		
		while( iter.hasNext() )
		{
			buffer.append( iter.next() );
			
			if ( iter.hasNext() )
			   buffer.append( delim );
		}
		
		return buffer.toString();
	}
		
	/**
	 * Splits stored records back into fields; the number of parts returned drives the layout
	 * switch in updateAlarms.
	 */
	public final static String[] explodeString( String buffer, final char delim )
	{
	   // NB: the value delim is QUITE evil in Java Regex world, it MUST be escaped.
	   // TODO it is broken simple now and assumes that no value contains '|' literally!!!
		return buffer.split( "[\\s]*\\|", -1 );
	}

	// ===============================================
	// stored alarm value layouts
	//
	// v1: message, action, sound, time
	// v2: message, action, sound, time, locale
	// v3: message, title, action, sound, time, locale
	// v4: message, title, action, sound, time, locale, channel id
	
	private static final int INDEXCOUNT_V4 = 7;
	
	private static final int INDEXCOUNT_V3 = 6;
	
	private static final int INDEXCOUNT_V2 = 5;
	
	private static final int INDEXCOUNT_V1 = 4;
	
	/**
	 * Positions in the v4 layout; updateAlarms remaps older layouts to these before reading any
	 * field.
	 */
	private static final int MESSAGE_INDEX = 0;
	private static final int TITLE_INDEX = 1;
	private static final int ACTION_INDEX = 2;
	private static final int SOUND_INDEX = 3;
	private static final int TIME_INDEX = 4;
	private static final int LOCALE_INDEX = 5; // only stored from v2 on
	private static final int CHANNEL_ID_INDEX = 6; // only stored from v4 on

	// this counter is used to obtain unique notification IDS
	private static final String NOTIFY_COUNTER_STORAGE = "s3counter.dat";
	
	private static final String ALARM_CATEGORY = "sims3alarm"; // custom category we base our intents on
	
	/**
	 * Preferences file where each key is a notification name and each value is a pipe-joined
	 * record still waiting to be issued.
	 */
	private static final String ALARM_STORAGE = "s3alarms.dat";
	/**
	 * Preferences file mapping each issued notification's name to its id, read by
	 * cancelScheduledNotification.
	 */
	private static final String NOTIFICATION_STORAGE = "s3notification.dat";
	private static final String TAG = "LN JAVA";
	
	/**
	 * Kept below 33, the first id _getIncrementalID hands out, so counted ids start above it.
	 */
	private static final int AssetDownloadNotificationId = 31;
	
	// current notification (if it exists)
	public static String NotificationName = "";
	public static String RemoteNotification = "PUSHNOTIFICATION";

	// Use MODE_MULTI_PROCESS via reflection
	private static final int SP_MODE;
	static 
	{
		int mode = 0;
		try
		{
			// Read by reflection, and every preferences file here opens with this mode; if the
			// field can't be read, the mode stays 0, which is Context.MODE_PRIVATE.
			Field process = Context.class.getField( "MODE_MULTI_PROCESS" );
			mode |= process.getInt(null);
		} catch ( Exception e ) {
		}
		
		SP_MODE = mode;
	};

	private static final int _getIcon()
	{
		return R.drawable.pn_icon;
	}
	
	
	// ========================================
	
	private static final void _run( Runnable r )
	{
		// runOnUiThread runs r at once when called on the UI thread; otherwise it queues r there.
		AndroidTools.getActivity().runOnUiThread( r );
	}
	
	private static final int _getIncrementalID( Context context )
	{
		final int FAILURE_RESULT = 32; // ids up to this value are reserved, e.g. AssetDownloadNotificationId
		
		try
		{
			final SharedPreferences sp = context.getSharedPreferences( NOTIFY_COUNTER_STORAGE, SP_MODE );

			// With no stored counter the first id is 33, then 34 and so on, and the commit keeps
			// the counter across restarts.
			final int RUNTIME_ID = sp.getInt( "notify_id_counter", FAILURE_RESULT ) + 1;

			SharedPreferences.Editor edit = sp.edit();
			edit.putInt( "notify_id_counter", RUNTIME_ID );
			edit.commit();

			return RUNTIME_ID;
		} catch ( Exception e ) {
			return FAILURE_RESULT;
		}
	}


	private static final PendingIntent _createAlarmicIntent( Context context )
	{
		// the intent will send us back
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.addCategory( ALARM_CATEGORY );
		
		// The component, category and request code are the same on every call, so the
		// PendingIntents match and set and cancel in updateAlarms act on one alarm; FLAG_ONE_SHOT
		// lets it be sent once.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT );
	}

	/**
	 * Cached after the first lookup through whichever Context is passed first, then reused for all
	 * later calls.
	 */
	private static AlarmManager mAM = null;
	private static NotificationManager mNM = null;

	private static final AlarmManager GetAM(Context context)
	{
	   if ( null == mAM )
		mAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	   return mAM;
	}

	private static final NotificationManager GetNM(Context context)
	{
	   if ( null == mNM )
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	   return mNM;
	}

}
