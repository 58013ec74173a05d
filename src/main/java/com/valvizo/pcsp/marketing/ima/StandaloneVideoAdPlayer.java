package com.valvizo.pcsp.marketing.ima;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video view of an ad, which keeps its playback position while it is detached or paused.
 */
public final class StandaloneVideoAdPlayer extends VideoView {

	private int savedPosition = 0;

	public StandaloneVideoAdPlayer(Context context) {
		super(context);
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
