// Stand-in for the Tango device service (a device, not rebuilt): the overlay that shows the tracking status.
package com.google.atap.tango.ux;

import android.content.Context;

import com.google.atap.tangoservice.TangoEvent;

/**
 * Every method here has an empty body, so no overlay or status prompt ever appears, unlike the
 * Tango UX library, which draws them.
 */
public class TangoUx {
    public TangoUx(Context context) { }

    public void setHoldPosture(int posture) { }
    public void setLayout(TangoUxLayout layout) { }
    public void start(StartParams params) { }
    public void stop() { }
    public void showTangoOutOfDate() { }
    public void updatePoseStatus(int status) { }
    public void updateXyzCount(int count) { }
    public void updateTangoEvent(TangoEvent event) { }

    public static class StartParams { }
}
