// Stand-in for the lifecycle library, which no registry serves: it keeps the step that the
// activity it was told of last has reached.
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ApplicationLifecycle {
    private static String state = "";

    public static String getState() { return state; }

    public static void onActivityCreate(Bundle savedInstanceState, Activity a) { state = "created"; }
    public static void onActivityStart(Activity a) { state = "started"; }
    public static void onActivityResume(Activity a) { state = "resumed"; }
    public static void onActivityPause(Activity a) { state = "paused"; }
    public static void onActivityStop(Activity a) { state = "stopped"; }
    public static void onActivityRestart(Activity a) { state = "restarted"; }
    public static void onActivityDestroy(Activity a) { state = "destroyed"; }
    public static void onActivitySaveInstanceState(Bundle state, Activity a) { }
    public static void onActivityRestoreInstanceState(Bundle state, Activity a) { }
    public static void onActivityRetainNonConfigurationInstance() { }
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity a) { }
    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity a) { }

    /** True: the activity handles back itself. */
    public static boolean onBackPressed() { return true; }
}
