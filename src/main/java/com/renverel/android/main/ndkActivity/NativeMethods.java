/*
 * Static bindings whose bodies live in the native library. The library must be loaded before any
 * call, or the call fails with UnsatisfiedLinkError. Only classes in this package can reach them.
 */
package com.renverel.android.main.ndkActivity;

import android.graphics.Bitmap;

/**
 * Entry points of the native engine. Every call except Init's is made on the GL thread after
 * Init.
 */
final class NativeMethods {

    static native void Init(String appDirectory, String documentPath, String appVersion, NdkRenderer renderer);

    /**
     * One input or lifecycle event; the code is one of NativeEventCodes.
     */
    static native void OnEvent(int code, int pointerId, char key, int coordinates, int param);

    static native void EnableDeviceSpecificFeatures(String device, String model);

    static native void Render();

    static native void OnSurfaceLost();

    static native void ReleaseApp();

    /**
     * Copies the last frame into the bitmap, from (x, y); false when it could not be read.
     */
    static native boolean GetFramePixels(int x, int y, Bitmap bitmap);
}
