/*
 * Renders each GL frame by handing off to native code once the engine reports state 2 and the app
 * is not paused, then applies a device-specific clear.
 */
package com.renverel.android.main.ndkActivity;

import android.view.ViewParent;

import com.renverel.android.main.crossActivity.BaseRenderer;

import javax.microedition.khronos.opengles.GL10;

final class NdkRenderer extends BaseRenderer {

    private NdkActivity activity;

    public NdkRenderer(NdkActivity activity, String renderer)
    {
        this.activity = activity;
    }

    public ViewParent GetViewRoot() {
        ViewParent rootView = (ViewParent) activity.glView.getRootView().getRootView();
        return rootView.getParent();
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        if (NdkActivity.engineState == 2 && !NdkActivity.appPaused) {

            // The depth buffer is cleared before native rendering each frame, and any throwable
            // from these steps is dropped so the next frame still runs.
            try {
                gl.glDepthMask(true);
                gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
                activity.getTools()._onTick();
                NativeMethods.Render();
                if (showRedOverlay) {
                    drawRedOverlay(gl);
                }
                // A negative nativeState counts up by one per rendered frame, so -3 reaches 0
                // after three frames and then stays there.
                if (activity.nativeState < 0) {
                    activity.nativeState++;
                }
            } catch (Throwable e) {
            }
        }

        // On Kindle Fire in portrait, the colour buffer is cleared to transparent black after
        // rendering, whether or not native code drew.
        if (activity.getTools().isAmazonKindleFire()) {
            if (!activity.isLandscape()) {
                gl.glClearColor(0, 0, 0, 0);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        }
        Thread.yield();
    }

    // Sets the red and alpha channels to full, leaving green and blue, so the frame shows red.
    private void drawRedOverlay(GL10 gl) {
        gl.glClearColor(1, 0, 0, 1);
        gl.glColorMask(true, false, false, true);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glColorMask(true, true, true, true);
    }

}
