/*
 * Gives the engine device facts, the version string, the data folder and a preference store, and
 * declares the native calls. Each new instance records its activity in a static field, so static
 * code such as isTablet and GoogleImaAgent.playVideo reaches the latest activity. The data folder
 * is the legacy or the scoped one, chosen by a stored preference.
 */
package com.renverel.android.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import com.renverel.android.main.ndkActivity.NdkActivity;

import java.io.File;
import java.util.Locale;

/**
 * Device and application facts for the game, and the calls that hand things to the engine. The
 * most recently created tools hold the current activity.
 */
public final class AndroidTools
{
	/**
	 * Volatile because the activity's thread writes it and any thread that calls getActivity may
	 * read it.
	 */
	private static volatile NdkActivity activity = null;

	private final NdkActivity owner;
	private boolean shouldDeleteAllAssets = false;

	public AndroidTools(NdkActivity activity)
	{
		this.owner = activity;
		AndroidTools.activity = activity;
	}

	public static NdkActivity getActivity()
	{
		return activity;
	}

	public boolean isAmazon()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public boolean isAmazonKindleFire()
	{
		// Adds a model-name prefix check to isAmazon.
		return isAmazon() && Build.MODEL.startsWith("Kindle Fire");
	}

	/**
	 * Large and extra large screens count as tablets.
	 */
	public static boolean isTablet()
	{
		final int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// SCREENLAYOUT_SIZE_XLARGE is above LARGE, so both sizes pass.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The version name followed by the version code in brackets, e.g. "1.0 (1)".
	 */
	public String getAppVersion()
	{
		try
		{
			final PackageInfo info = owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Gives an empty string when the package manager cannot find this package.
			return "";
		}
	}

	/**
	 * Where the game keeps its data: the external storage folder.
	 */
	public String getDocumentPath()
	{
		return getExternalStorageDir();
	}

	public String getExternalStorageDir()
	{
		return shouldUseLegacyExternalStorageDir() ? getLegacyExternalStorageDir() : getExternalScopedStorageDir();
	}

	/**
	 * The folder named after the package at the top of the shared storage, used before scoped
	 * storage.
	 */
	public String getLegacyExternalStorageDir()
	{
		return new File(Environment.getExternalStorageDirectory(), owner.getPackageName()).getAbsolutePath();
	}

	public String getExternalScopedStorageDir()
	{
		return owner.getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * Until UseLegacyExternalStorageDir records a choice, the legacy folder is used while it
	 * exists.
	 */
	public boolean shouldUseLegacyExternalStorageDir()
	{
		// Once a value has been written it always wins. Until then the default is checked again on
		// every call, so it follows the legacy folder appearing or vanishing.
		return getPrefs().getBoolean("UseLegacyExternalStorageDir", new File(getLegacyExternalStorageDir()).isDirectory());
	}

	public void UseLegacyExternalStorageDir(boolean useLegacy)
	{
		// commit writes synchronously, so the choice is on disk when this returns.
		getPrefs().edit().putBoolean("UseLegacyExternalStorageDir", useLegacy).commit();
	}

	private SharedPreferences getPrefs()
	{
		return owner.getSharedPreferences("GamePrefsFile", Context.MODE_PRIVATE);
	}

	/**
	 * A string resource in the given language, or null when there is none.
	 */
	public static String getStringInLanguage(Context context, String language, int resId)
	{
		try
		{
			// A copy, so the context's own configuration is left unchanged.
			final Configuration config = new Configuration(context.getResources().getConfiguration());
			config.setLocale(Locale.forLanguageTag(language));
			return context.createConfigurationContext(config).getResources().getString(resId);
		}
		catch (RuntimeException e)
		{
			// Any runtime failure, such as an unknown resource id, gives null.
			return null;
		}
	}

	/**
	 * Set when the installed assets are to be deleted and fetched again; read by the engine.
	 */
	public void setShouldDeleteAllAssets()
	{
		// The flag belongs to this instance only, and nothing here clears it; a new AndroidTools
		// starts with false.
		shouldDeleteAllAssets = true;
	}

	public boolean getShouldDeleteAllAssets()
	{
		return shouldDeleteAllAssets;
	}

	/**
	 * Sends the game to the background.
	 */
	public void minimize()
	{
		// true moves the task back even when this activity is not its root.
		owner.moveTaskToBack(true);
	}

	public void onDestroy()
	{
		// When an older instance is destroyed, the activity recorded by a newer instance stays in
		// place.
		if (activity == owner)
		{
			activity = null;
		}
	}

	/**
	 * Hands the deep-link URL the game was launched with to the engine.
	 */
	public native void setDLLaunchUrl(String url);

	/**
	 * Registers these tools with the engine; called on the GL thread before the engine starts.
	 */
	public native void Init();

	/**
	 * Called on the GL thread before each frame.
	 */
	public native void _onTick();

	public native void onActivityResult(int requestCode, int resultCode, Intent data);
}
