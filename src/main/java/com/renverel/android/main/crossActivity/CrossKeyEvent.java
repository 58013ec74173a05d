/*
 * Read-only wrapper over an Android KeyEvent that shows handlers only its repeat count and Alt
 * state.
 */
package com.renverel.android.main.crossActivity;

import android.view.KeyEvent;

/**
 * A key event as the input handlers see it.
 */
public final class CrossKeyEvent {

	private final KeyEvent event;

	public CrossKeyEvent(KeyEvent event) {
		this.event = event;
	}

	public int getRepeatCount() {
		return event.getRepeatCount();
	}

	public boolean isAltPressed() {
		return event.isAltPressed();
	}
}
