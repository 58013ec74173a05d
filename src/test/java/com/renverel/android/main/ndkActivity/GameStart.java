/*
 * Launches the game activity under Robolectric the way the launcher does, then drives the GL
 * renderer by hand, since no real GL surface exists. launch waits for the game view to appear.
 * startEngine feeds the renderer its surface callbacks and waits for the engine to reach state 2;
 * Engine.launchGame and LaunchTest use the two in that order. The start test then draws frames,
 * ends the splash and prints the view tree.
 */
package com.renverel.android.main.ndkActivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ea.games.simsfreeplay.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game as the launcher does, under Robolectric, and prints what the screen holds:
 * mvn -q test -Dtest=GameStart. Robolectric is the device; the native engine is its stand-in
 * (robolectric.properties), and this start plays the GL host's part: the surface is created and
 * a few frames are drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /** A GL context that draws nothing, as no GL surface exists here. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    /**
     * Mounted storage with 1 GB free, then the launcher intent; returns once the game view
     * exists and, after the surface is created, once the engine has started.
     */
    static ActivityController<GameActivity> launch(Intent intent) throws InterruptedException {
        // Storage must be mounted before the activity is built, or the game asks for storage
        // permission instead, as unmountedStorageAsksPermissionAndRefusalExplains shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 262144 blocks in all, every one free and available, so the free-space check passes.
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        // setup takes the activity through create to resume; the game view may still be pending
        // after it returns.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity activity = controller.get();
        // Polls for about five seconds at most and returns either way; when the launch stops,
        // glView stays null and callers assert on that.
        for (int i = 0; i < 500 && activity.glView == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    static void startEngine(NdkActivity activity) throws InterruptedException {
        // The GL host's calls in their usual order: surface created, then sized to the root
        // layout.
        activity.renderer.onSurfaceCreated(GL, null);
        activity.renderer.onSurfaceChanged(GL, activity.rootLayout.getWidth(), activity.rootLayout.getHeight());
        // Waits up to about five seconds for engine state 2 and ends silently if it never comes,
        // so callers check engineState themselves.
        for (int i = 0; i < 500 && NdkActivity.engineState != 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs the main-thread tasks posted as the engine reached that state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void print(View view, String indent) {
        // Each view prints its simple class name, "(hidden)" when it is not VISIBLE, and its size,
        // indented two more spaces per level of depth.
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() throws InterruptedException {
        GameActivity activity = launch(launcherIntent()).get();
        System.out.println("Game view: " + (activity.glView != null ? "in place" : "missing"));
        startEngine(activity);
        for (int frame = 0; frame < 3; frame++) {
            activity.renderer.onDrawFrame(GL);
        }
        // The engine's part once its loading is done: the splash goes.
        activity.changeLoadingCount(-1);
        // Idled so any main-thread work queued by the loading change runs before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Engine state: " + NdkActivity.engineState);
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView(), "  ");
    }
}
