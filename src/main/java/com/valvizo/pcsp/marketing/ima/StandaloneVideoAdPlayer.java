/*
 * A VideoView that remembers one position in milliseconds: savePosition records the current one,
 * restorePosition seeks to it, and a new video resets it to 0.
 */
package com.valvizo.pcsp.marketing.ima;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * The video view of an ad, which keeps its playback position while it is detached or paused.
 */
public final class StandaloneVideoAdPlayer extends VideoView {

	/**
	 * Starts at 0, so a restore before any save seeks to the beginning.
	 */
	private int savedPosition = 0;

	public StandaloneVideoAdPlayer(Context context) {
		super(context);
	}

	/**
	 * A new video starts from its beginning, not from where the last one was left.
	 */
	@Override
	public void setVideoURI(Uri uri) {
		savedPosition = 0;
		super.setVideoURI(uri);
	}

	public void savePosition() {
		savedPosition = getCurrentPosition();
	}

	public void restorePosition() {
		seekTo(savedPosition);
	}

	public void play() {
		start();
	}
}
