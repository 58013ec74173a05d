/*
 * Wraps Android logging under one tag, with a plain-message overload and a formatted overload for
 * each level. LOGGING_ENABLED is a compile-time false constant, so every method currently does
 * nothing, and setting it to true turns all of them on at once.
 */
package com.renverel.android.tools;

import android.util.Log;

import java.util.Locale;

public final class DebugTools {
	public static final boolean LOGGING_ENABLED = false;
	public static final String TAG = "SIMSFREEPLAY";
	
	public static final void logV(String message) {
		if (LOGGING_ENABLED) {
			Log.v(TAG, message);
		}
	}	
	
	/**
	 * Formats with Locale.ENGLISH so numbers keep the same digits and decimal point whatever the
	 * device locale. While logging is off the format call is skipped, but the caller still builds
	 * the argument array.
	 */
	public static final void logV(String format, Object... args) {
		if (LOGGING_ENABLED) {
			Log.v(TAG, String.format(Locale.ENGLISH, format, args));
		}
	}
	
	public static final void logD(String message) {
		if (LOGGING_ENABLED) {
			Log.d(TAG, message);
		}
	}

	public static final void logD(String format, Object... args) {
		if (LOGGING_ENABLED) {
			Log.d(TAG, String.format(Locale.ENGLISH, format, args));
		}
	}
	
	public static final void logI(String message) {
		if (LOGGING_ENABLED) {
			Log.i(TAG, message);
		}
	}
	
	public static final void logI(String format, Object... args) {
		if (LOGGING_ENABLED) {
			Log.i(TAG, String.format(Locale.ENGLISH, format, args));
		}
	}
	
	public static final void logW(String message) {
		if (LOGGING_ENABLED) {
			Log.w(TAG, message);
		}
	}
	
	public static final void logW(String format, Object... args) {
		if (LOGGING_ENABLED) {
			Log.w(TAG, String.format(Locale.ENGLISH, format, args));
		}
	}
	
	public static final void logE(String message) {
		if (LOGGING_ENABLED) {
			Log.e(TAG, message);
		}
	}
	
	public static final void logE(String format, Object... args) {
		if (LOGGING_ENABLED) {
			Log.e(TAG, String.format(Locale.ENGLISH, format, args));
		}
	}
}
