// Stand-in for the Tango device service (a device, not rebuilt).
package com.google.atap.tangoservice;

public class TangoCoordinateFramePair {
    public final int baseFrame;
    public final int targetFrame;

    public TangoCoordinateFramePair(int baseFrame, int targetFrame) {
        this.baseFrame = baseFrame;
        this.targetFrame = targetFrame;
    }
}
