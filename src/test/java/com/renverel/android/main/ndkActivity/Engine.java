/*
 * Records every call the app makes into the native engine or into the native callbacks of its Java
 * classes, so tests can assert on them as plain text. Each shadow method passes its name and
 * arguments to record, which appends one line to calls. Tests either read that list directly or
 * block in await until a line with a given prefix arrives, idling the main looper meanwhile. reset
 * must run before each launch, because it empties the record and the static singletons an earlier
 * test left set; launchGame chains GameStart's launch and engine start.
 */
package com.renverel.android.main.ndkActivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ea.firemonkeys.singular.SingularWrapper;
import com.ea.games.simsfreeplay.GameActivity;
import com.ea.games.simsfreeplay.MotionData;
import com.ea.games.simsfreeplay.PlatformDownloadServiceAndroid;
import com.ea.games.simsfreeplay.SimsTangoListener;
import com.ea.ironmonkey.AdsCommon;
import com.ea.ironmonkey.GoogleNativeAdAdapter;
import com.ea.ironmonkey.admob.RewardedVideoAdComponent;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.renverel.android.fmod.FModPlayer;
import com.renverel.android.sensors.SensorsManager;
import com.renverel.android.tools.AndroidTools;
import com.renverel.android.tools.LocalNotification;
import com.renverel.android.tools.view.TextInputViewUiBridge;
import com.valvizo.pcsp.marketing.draper.DraperHtmlActivity;
import com.valvizo.pcsp.marketing.ima.GoogleImaAgent;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What reached the native engine's stand-in: the shadows below (named in robolectric.properties)
 * record each native call as one line, its name and arguments.
 */
public final class Engine {

    /**
     * Synchronized because lines can be recorded from threads other than the test's, such as the
     * GL thread; iterating still needs a lock on the list itself, which await takes.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(Object... parts) {
        // Parts are joined by single spaces, each in its string form, so record("OnEvent", 0, -1,
        // 0, 0) gives "OnEvent 0 -1 0 0"; a null part prints as "null" and no parts give an empty
        // line.
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        calls.add(line.toString());
    }

    /** Clears the calls and the singletons that a test's run leaves behind. */
    public static void reset() {
        calls.clear();
        // The engine state and pause flag are static on NdkActivity, so they would otherwise carry
        // over; startEngine and the tests wait for engineState to reach 2.
        NdkActivity.engineState = 0;
        NdkActivity.appPaused = false;
        // Nulling each singleton makes its next use build a fresh instance tied to this test's
        // activity.
        ReflectionHelpers.setStaticField(AndroidTools.class, "activity", null);
        ReflectionHelpers.setStaticField(SensorsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalNotification.class, "mAM", null);
        ReflectionHelpers.setStaticField(LocalNotification.class, "mNM", null);
        ReflectionHelpers.setStaticField(GoogleImaAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(AdsCommon.class, "s_Instance", null);
        ReflectionHelpers.setStaticField(RewardedVideoAdComponent.class, "s_Instance", null);
        ReflectionHelpers.setStaticField(PlatformDownloadServiceAndroid.class, "bound", false);
    }

    /** Waits, idling the main looper, until a call starting with the prefix has arrived. */
    public static String await(String prefix) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before failing with the whole record in
        // the message.
        for (int i = 0; i < 500; i++) {
            synchronized (calls) {
                // The list is scanned from the start, so the earliest matching line wins; tests
                // clear calls first whenever an older line with the same prefix could match.
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
            // Runs tasks posted to the main thread; callbacks delivered there would never run
            // while the test thread only sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no engine call " + prefix + " in " + calls);
    }

    /** The game as the launcher starts it, with its engine running. */
    public static ActivityController<GameActivity> launchGame(Intent intent) throws InterruptedException {
        ActivityController<GameActivity> controller = GameStart.launch(intent);
        GameStart.startEngine(controller.get());
        return controller;
    }

    @Implements(className = "com.renverel.android.main.ndkActivity.NativeMethods")
    public static class NativeMethodsShadow {
        /**
         * The renderer argument is left out, so the Init line holds only the two paths and the
         * version.
         */
        @Implementation protected static void Init(String appDirectory, String documentPath, String version, NdkRenderer renderer) {
            record("Init", appDirectory, documentPath, version);
        }
        @Implementation protected static void OnEvent(int code, int pointerId, char key, int coordinates, int param) {
            // The key is recorded as its number and param is dropped, so each OnEvent line holds
            // code, pointer id, key and coordinates, as in "OnEvent 257 -1 29 0" for KEYCODE_A
            // pressed in LaunchTest.
            record("OnEvent", code, pointerId, (int) key, coordinates);
        }
        @Implementation protected static void Render() { record("Render"); }
        @Implementation protected static void ReleaseApp() { record("ReleaseApp"); }
        /**
         * Reports success without filling the bitmap, and records nothing.
         */
        @Implementation protected static boolean GetFramePixels(int x, int y, Bitmap bitmap) { return true; }
    }

    @Implements(FModPlayer.class)
    public static class FModPlayerShadow {
        @Implementation protected static void setPaused(boolean paused) { record("FModPlayer.setPaused", paused); }
    }

    @Implements(AndroidTools.class)
    public static class AndroidToolsShadow {
        @Implementation protected void setDLLaunchUrl(String url) { record("setDLLaunchUrl", url); }
    }

    @Implements(PlatformDownloadServiceAndroid.class)
    public static class DownloadsShadow {
        @Implementation protected static void onDownloadEvent(long id, int result) { record("onDownloadEvent", id, result); }
        @Implementation protected static void onDiagnostics(int running, int pending, int total, int received) {
            record("onDiagnostics", running, pending, total, received);
        }
        @Implementation protected static void onStreamDiagnostics(int i, int total, int received) {
            record("onStreamDiagnostics", i, total, received);
        }
    }

    @Implements(TextInputViewUiBridge.class)
    public static class TextInputShadow {
        @Implementation protected void OnTextChanged(String text) { record("OnTextChanged", text); }
        @Implementation protected void OnTextEditFinished() { record("OnTextEditFinished"); }
    }

    @Implements(SensorsManager.class)
    public static class SensorsShadow {
        @Implementation protected void didAccelerate(int elapsedMs, float x, float y, float z) { record("didAccelerate", elapsedMs, x, y, z); }
    }

    @Implements(MotionData.class)
    public static class MotionDataShadow {
        @Implementation protected static void onSensorChanged(float x, float y, float z, float w) { record("MotionData", x, y, z, w); }
    }

    @Implements(SimsTangoListener.class)
    public static class TangoShadow {
        @Implementation protected static void setPose(float x, float y, float z, float qx, float qy, float qz, float qw, int orientation) {
            record("setPose", x, y, z, qx, qy, qz, qw, orientation);
        }
    }

    @Implements(RewardedVideoAdComponent.class)
    public static class RewardedShadow {
        /**
         * Only the arguments go into the line, not which component instance received them.
         */
        @Implementation protected void nativeOnLoaded(String id, String adapter) { record("nativeOnLoaded", id, adapter); }
        @Implementation protected void nativeOnFailedToLoad(String id, int what) { record("nativeOnFailedToLoad", id, what); }
        @Implementation protected void nativeOnOpened(String id) { record("nativeOnOpened", id); }
        @Implementation protected void nativeOnClosed(String id) { record("nativeOnClosed", id); }
        @Implementation protected void nativeOnRewarded(String id, int amount, String type) { record("nativeOnRewarded", id, amount, type); }
        @Implementation protected void nativeOnFailedToShow(String id, int what) { record("nativeOnFailedToShow", id, what); }
    }

    @Implements(GoogleNativeAdAdapter.class)
    public static class NativeAdShadow {
        /**
         * Static, and not cleared by reset, so it holds the ad from the latest callback in the
         * whole run.
         */
        public static NativeCustomTemplateAd lastAd;

        /**
         * The ad itself is kept in lastAd for inspection; the line says only whether an ad came,
         * followed by the error code.
         */
        @Implementation protected static void adLoadedCallback(long listener, NativeCustomTemplateAd ad, int error) {
            lastAd = ad;
            record("adLoadedCallback", listener, ad != null, error);
        }
    }

    @Implements(DraperHtmlActivity.class)
    public static class DraperShadow extends ShadowActivity {
        @Implementation protected void notifyHtmlClicked(long nativePtr) { record("notifyHtmlClicked", nativePtr); }
        @Implementation protected void notifyHtmlClosed(long nativePtr) { record("notifyHtmlClosed", nativePtr); }
    }

    @Implements(SingularWrapper.class)
    public static class SingularShadow {
        @Implementation protected static void HandleSingularDeepLink(String link, String passthrough, boolean deferred) {
            record("HandleSingularDeepLink", link, passthrough, deferred);
        }
    }
}
