/*
 * Holds one FirebaseAnalytics instance for the app. Init must run first, because it creates that
 * instance and turns collection off, and EnableAnalytics later toggles collection on the same
 * instance. Shutdown only logs.
 */
package com.ea.firemonkeys.firebase;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseWrapper 
{
	public static final String TAG = "FirebaseWrapper";
	
	/**** FIREBASE ANALYTICS ****/
	private static FirebaseAnalytics mFirebaseAnalytics;
	
	public static void Init(Activity activity) {
		Log.i(TAG, "Init()");
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		// Collection stays off until EnableAnalytics(true) is called.
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
	}

	/* Toggle analytics tracking based on the given value */
	public static void EnableAnalytics(boolean enabled) {
		Log.i(TAG, "EnableAnalytics(): " + enabled);
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
	}

	public static void Shutdown() {
		Log.i(TAG, "Shutdown()");
	}

}
