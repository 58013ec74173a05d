/*
 * Turns what a GL surface view receives into TouchEvent and CrossKeyEvent values and calls the
 * subclass's abstract handlers with them. Subclasses call initView before attachRenderer, because
 * the GL client version has to be chosen before the renderer is set. A key is offered to the
 * handler first, and the view's own handling runs only when the handler declines it.
 */
package com.renverel.android.main.crossActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The GL view that takes the input: Android touch, hover and key events are turned into
 * TouchEvent and CrossKeyEvent and routed to the handler's methods.
 */
public abstract class BaseInputHandler extends GLSurfaceView {

	public BaseInputHandler(Context context) {
		super(context);
	}

	public abstract boolean onTouch(TouchEvent event);

	public abstract boolean onTouchHover(TouchEvent event);

	public abstract boolean onKeyDownEvent(int keyCode, CrossKeyEvent event);

	public abstract boolean onKeyUpEvent(int keyCode, CrossKeyEvent event);

	protected void initView() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Must come before setRenderer; GLSurfaceView rejects this call once a renderer is set.
		setEGLContextClientVersion(2);
	}

	protected void attachRenderer(Renderer renderer) {
		setRenderer(renderer);
		// Only valid after setRenderer, which starts the GL thread that this mode is set on.
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * True on a device with no hardware keyboard, where text comes from the soft keyboard.
	 */
	protected boolean checkSoftKeyboard() {
		return getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
	}

	/**
	 * Index 0 of the event is the primary pointer. Down and up, and a further pointer's own down
	 * and up, are one down or up TouchEvent for the pointer that acted; move and cancel are one for
	 * each pointer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			// A second finger's down is then treated like any down, for the pointer index that
			// getActionIndex reports.
			action = action == MotionEvent.ACTION_POINTER_DOWN ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
		}
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
			boolean handled = false;
			// Two fingers moving, for example, give two TouchEvents with indices 0 and 1, and the
			// result is true if either was handled.
			for (int i = 0; i < event.getPointerCount(); i++) {
				handled |= onTouch(toTouchEvent(event, action, i));
			}
			return handled;
		}
		return onTouch(toTouchEvent(event, action, event.getActionIndex()));
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		return onTouchHover(toTouchEvent(event, event.getActionMasked(), event.getActionIndex()));
	}

	private static TouchEvent toTouchEvent(MotionEvent event, int action, int index) {
		// getX and getY are relative to the view; the pointer's tool type is passed as eventParam.
		return new TouchEvent(action, event.getPointerId(index), event.getX(index), event.getY(index),
				index == 0, event.getToolType(index));
	}

	public boolean onKeyDown(int keyCode, CrossKeyEvent event) {
		return onKeyDownEvent(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, CrossKeyEvent event) {
		return onKeyUpEvent(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the handler returns false, the view's default key handling runs.
		return onKeyDown(keyCode, new CrossKeyEvent(event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, new CrossKeyEvent(event)) || super.onKeyUp(keyCode, event);
	}
}
