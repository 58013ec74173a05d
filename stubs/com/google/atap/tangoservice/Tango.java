// Stand-in for the Tango device service (a device, not rebuilt). The service connects on the main thread after
// construction; once connected with a configuration, a registered listener is told the device's
// pose, which for this device at rest is the origin with no rotation.
package com.google.atap.tangoservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Tango {
    public static final int VERSION = 1;

    private TangoConfig config;

    public Tango(Context context, Runnable onConnected) {
        new Handler(Looper.getMainLooper()).post(onConnected);
    }

    public static int getVersion(Context context) { return VERSION; }

    public TangoConfig getConfig(int type) { return new TangoConfig(); }

    public void connect(TangoConfig value) { config = value; }

    public void connectListener(List<TangoCoordinateFramePair> framePairs, TangoUpdateCallback callback) {
        if (config == null) {
            throw new TangoInvalidException();
        }
        // The listener is called once, synchronously, with a fixed origin pose; the Tango service
        // kept delivering updates from its own thread.
        callback.onPoseAvailable(new TangoPoseData());
    }

    public void disconnect() { config = null; }

    public abstract static class TangoUpdateCallback {
        public void onPoseAvailable(TangoPoseData pose) { }
        public void onXyzIjAvailable(TangoXyzIjData xyzIj) { }
        public void onTangoEvent(TangoEvent event) { }
    }
}
