/*
 * Lazily created singleton that owns one video player shared by every GoogleImaActivity.
 * playVideo, on the UI thread, creates the player if it does not exist, gives it the video and
 * starts the activity. attachActivity records which activity the completion listener finishes.
 * pause stores the position, and resume seeks back to it before playing.
 */
package com.valvizo.pcsp.marketing.ima;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.renverel.android.tools.AndroidTools;

/**
 * Holds the one video player that GoogleImaActivity shows, and plays, pauses and resumes it with
 * the activity, which it starts for a video and finishes when the video ends.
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
	 * Called by the engine: the player takes the video at the address, and GoogleImaActivity
	 * shows it over the running game.
	 */
	public static void playVideo(final String url) {
		final Activity game = AndroidTools.getActivity();
		final GoogleImaAgent agent = getInstance();
		// The player is a view, so it is created and used on the UI thread.
		game.runOnUiThread(new Runnable() { public void run() {
			agent.createPlayer(game);
			agent.player.setVideoURI(Uri.parse(url));
			game.startActivity(new Intent(game, GoogleImaActivity.class));
		}});
	}

	public void attachActivity(Activity activity) {
		this.activity = activity;
		createPlayer(activity);
	}

	/**
	 * The player is made with the application's context, so it outlives each activity. When its
	 * video completes, the activity that shows it is finished.
	 */
	private void createPlayer(Context context) {
		// Made only once; later calls keep the existing player and its listener.
		if (player == null) {
			player = new StandaloneVideoAdPlayer(context.getApplicationContext());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					// The field is read when the video ends, so the most recently attached
					// activity is the one finished.
					activity.finish();
				}
			});
		}
	}

	public StandaloneVideoAdPlayer getPlayer() {
		return player;
	}

	public void start() {
		player.play();
	}

	public void pause() {
		// The position is read before pausing, and resume seeks back to it.
		player.savePosition();
		player.pause();
	}

	public void resume() {
		player.restorePosition();
		player.play();
	}
}
