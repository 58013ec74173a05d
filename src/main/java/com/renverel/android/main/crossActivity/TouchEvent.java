/*
 * Immutable value that BaseInputHandler makes for a single pointer. Pointer down and up are
 * already folded into plain down and up, x and y are view coordinates, and primary is true only
 * for index 0 of the motion event.
 */
package com.renverel.android.main.crossActivity;

/**
 * One pointer of a motion event.
 */
public final class TouchEvent {

	private final int action;
	private final int pointerId;
	private final float x;
	private final float y;
	private final boolean primary;
	private final int eventParam;

	public TouchEvent(int action, int pointerId, float x, float y, boolean primary, int eventParam) {
		this.action = action;
		this.pointerId = pointerId;
		this.x = x;
		this.y = y;
		this.primary = primary;
		this.eventParam = eventParam;
	}

	public int getAction() {
		return action;
	}

	public int getPointerId() {
		return pointerId;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public boolean isPrimary() {
		return primary;
	}

	/**
	 * The tool that made the touch (finger, stylus, mouse).
	 */
	public int getEventParam() {
		return eventParam;
	}
}
