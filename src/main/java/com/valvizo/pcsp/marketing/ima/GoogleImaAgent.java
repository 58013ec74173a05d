package com.valvizo.pcsp.marketing.ima;

import android.app.Activity;

/**
 * Holds the one video player that GoogleImaActivity shows, and plays, pauses and resumes it with
 * the activity.
 */
public final class GoogleImaAgent {

	private static GoogleImaAgent instance = null;

	private Activity activity = null;
	private StandaloneVideoAdPlayer player = null;

	public static synchronized GoogleImaAgent getInstance() {
		if (instance == null) {
			instance = new GoogleImaAgent();
		}
		return instance;
	}

	/**
	 * The player is made with the application's context, so it outlives each activity.
	 */
	public void attachActivity(Activity activity) {
		this.activity = activity;
		if (player == null) {
			player = new StandaloneVideoAdPlayer(activity.getApplicationContext());
		}
	}

	public StandaloneVideoAdPlayer getPlayer() {
		return player;
	}

	public void start() {
		player.play();
	}

	public void pause() {
		player.savePosition();
		player.pause();
	}

	public void resume() {
		player.restorePosition();
		player.play();
	}
}
