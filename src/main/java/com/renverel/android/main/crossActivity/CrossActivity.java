/*
 * Shared base for the host activity. It gives out one main-thread Handler under two names,
 * supplies the data directory and language code, and keeps the game view and layout that a
 * subclass registers through setInstances.
 */
package com.renverel.android.main.crossActivity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Activity base of the engine's host: the handlers that post to the UI thread, the application
 * directory, and the game view and layout once they exist.
 */
public abstract class CrossActivity extends Activity {

	/**
	 * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
	 * posts it.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Name the renderer is created with.
	 */
	protected final String renderCallback = "Render";

	/**
	 * Both stay null until setInstances is called.
	 */
	protected CrossInputHandler inputHandler = null;
	protected ViewGroup layout = null;

	public final Handler getUiHandler() {
		return uiHandler;
	}

	/**
	 * The same UI-thread handler, for the pre-launch tasks.
	 */
	public final Handler getHandler() {
		return uiHandler;
	}

	/**
	 * The application's private data directory.
	 */
	public String getAppDirectory() {
		return getApplicationInfo().dataDir;
	}

	/**
	 * The surface options handed to the game view: the device's language.
	 */
	protected String getSurfaceOptions() {
		return Locale.getDefault().getLanguage();
	}

	protected void setInstances(CrossInputHandler inputHandler, ViewGroup layout) {
		this.inputHandler = inputHandler;
		this.layout = layout;
	}
}
