/*
 * Adds nothing to BaseInputHandler; concrete game views extend it and implement its abstract
 * handlers.
 */
package com.renverel.android.main.crossActivity;

import android.content.Context;

/**
 * The game view as the activity hands it out.
 */
public abstract class CrossInputHandler extends BaseInputHandler {

	public CrossInputHandler(Context context) {
		super(context);
	}
}
