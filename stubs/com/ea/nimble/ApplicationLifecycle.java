// Stand-in for the lifecycle library, which no registry serves: it keeps the activity it was told
// of last and the step that activity reached.
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ApplicationLifecycle {
    private static Activity activity;
    private static String state = "";

    private static void step(Activity current, String name) {
        activity = current;
        state = name;
    }

    public static Activity getCurrentActivity() { return activity; }

    public static String getState() { return state; }

    public static void onActivityCreate(Bundle savedInstanceState, Activity a) { step(a, "created"); }
    public static void onActivityStart(Activity a) { step(a, "started"); }
    public static void onActivityResume(Activity a) { step(a, "resumed"); }
    public static void onActivityPause(Activity a) { step(a, "paused"); }
    public static void onActivityStop(Activity a) { step(a, "stopped"); }
    public static void onActivityRestart(Activity a) { step(a, "restarted"); }
    public static void onActivityDestroy(Activity a) { step(null, "destroyed"); }
    public static void onActivitySaveInstanceState(Bundle state, Activity a) { }
    public static void onActivityRestoreInstanceState(Bundle state, Activity a) { }
    public static void onActivityRetainNonConfigurationInstance() { }
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity a) { }
    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity a) { }

    /** True: the activity handles back itself. */
    public static boolean onBackPressed() { return true; }
}
