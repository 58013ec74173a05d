/*
 * Lifecycle hooks for subclasses: they set themselves up in onCreate from the activity and its
 * saved state, then get a call on every resume.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the game that follows the activity's lifecycle.
 */
public abstract class GameComponent
{
    public abstract void onCreate(Activity activity, Bundle savedInstanceState);

    public abstract void onResume();
}
