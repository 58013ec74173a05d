// Stand-in for the Tango device service (a device, not rebuilt): the overlay that shows the tracking status.
package com.google.atap.tango.ux;

import android.content.Context;

import com.google.atap.tangoservice.TangoEvent;

public class TangoUx {
    private TangoUxLayout layout;
    private boolean started;
    private int poseStatus;

    public TangoUx(Context context) { }

    public void setHoldPosture(int posture) { }
    public void setLayout(TangoUxLayout value) { layout = value; }
    public TangoUxLayout getLayout() { return layout; }
    public void start(StartParams params) { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }
    public void showTangoOutOfDate() { }
    public void updatePoseStatus(int status) { poseStatus = status; }
    public void updateXyzCount(int count) { }
    public void updateTangoEvent(TangoEvent event) { }

    public static class StartParams { }
}
