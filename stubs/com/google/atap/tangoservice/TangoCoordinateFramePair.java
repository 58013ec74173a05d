// Stand-in for the Tango device service (a device, not rebuilt).
package com.google.atap.tangoservice;

public class TangoCoordinateFramePair {
    /**
     * Both frames are dropped here; the SDK's pair keeps them in public fields.
     */
    public TangoCoordinateFramePair(int baseFrame, int targetFrame) { }
}
