/*
 * Static entry points that turn on Crashlytics crash collection and attach custom keys and a user
 * id to later reports. Each call fetches the shared FirebaseCrashlytics instance afresh, and a
 * helper compares the device SDK level.
 */
package com.ea.firemonkeys.crashlytics;

import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsWrapper {
	public static final String TAG = "CrashlyticsWrapper";

	public static void Init()
	{
		Log.i(TAG, "initialise Crashlytics");

		FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
		instance.setCrashlyticsCollectionEnabled(true);

		Log.i(TAG, "Crashlytics initialised");
	}
	
	public static void SetKey(String key, String value)
	{
		Log.i(TAG, "set key");

		FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
		instance.setCustomKey(key, value);
	}
	
	public static void SetUserIdentifier(String userIdentifier)
	{
		Log.i(TAG, "set user identifier");

		FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
		instance.setUserId(userIdentifier);
	}

	/**
	 * Compares against the running device's API level; for example, isAtLeastAPI(26) on an API 30
	 * device returns true.
	 */
	public static boolean isAtLeastAPI(int major) {
		return Build.VERSION.SDK_INT >= major;
	}
}
