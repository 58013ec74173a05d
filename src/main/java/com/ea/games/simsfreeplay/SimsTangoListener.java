/*
 * Feeds Tango motion-tracking poses to native code together with the cached display rotation.
 * onResume starts an orientation listener. On the UI thread it then adds a hidden overlay, creates
 * TangoUx and creates a Tango instance. That instance's ready callback configures motion tracking,
 * connects, and attaches the pose listener through onTangoConnected. onPause tears this down, and
 * lock stops the ready callback and onPause from running together, so a callback arriving after
 * onPause finds tango null and stops. onResume overwrites the static fields without releasing
 * earlier values, so each onResume is matched by an onPause before the next.
 */
package com.ea.games.simsfreeplay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ea.games.simsfreeplay_rowpk.R;
import com.google.atap.tango.ux.TangoUx;
import com.google.atap.tango.ux.TangoUxLayout;
import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoErrorException;
import com.google.atap.tangoservice.TangoEvent;
import com.google.atap.tangoservice.TangoInvalidException;
import com.google.atap.tangoservice.TangoOutOfDateException;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.TangoXyzIjData;
import com.renverel.android.tools.AndroidTools;

import java.util.ArrayList;

public final class SimsTangoListener
{
    static void onTangoConnected()
    {
        // Runs inside the ready callback while lock is held and after tango.connect, so tango is
        // non-null here.
        startupTango();
    }

    /**
     * Get Project Tango version.
     */
    public static int getTangoVersion()
    {
        // Other device names return -1 at once. For matching devices, the Tango package must be
        // installed with a positive versionCode. If it is missing, the lookup throws and the
        // method falls through to -1.
        if (Build.DEVICE.contains("PB2PRO") || Build.DEVICE.contains("ASUS_A002")) {
            try
            {
                PackageInfo pi = AndroidTools.getActivity().getApplicationContext().getPackageManager().getPackageInfo("com.google.tango", 0);
                if (pi != null
                        && pi.versionCode > 0)
                {
                    return Tango.getVersion(AndroidTools.getActivity().getApplicationContext());
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }

        return -1;
    }

    public static void onResume()
    {
        Log.i(TAG, "initializing new Tango()");
        updateOrientation();
        // The angle passed in is ignored; each change re-reads the display rotation.
        // ORIENTATION_UNKNOWN, reported when the device lies flat, is skipped, so the last cached
        // value stays.
        orientationListener = new OrientationEventListener(AndroidTools.getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation != ORIENTATION_UNKNOWN) {
                    updateOrientation();
                }
            }

        };
        orientationListener.enable();

        // View work must run on the UI thread. The overlay, tangoUx and tango are therefore set
        // some time after onResume returns.
        AndroidTools.getActivity().runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LayoutInflater inflator = (LayoutInflater) AndroidTools.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Added hidden over the game view. The TangoUxLayout inside is then looked
                        // up through the root layout, so addView must come before findViewById.
                        tangoUxView = inflator.inflate(R.layout.tango_ux_layout, null);
                        tangoUxView.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        AndroidTools.getActivity().getRootLayout().addView(tangoUxView, params);
                        tangoUx = new TangoUx(AndroidTools.getActivity());
                        tangoUx.setHoldPosture(0);
                        tangoUxLayout = AndroidTools.getActivity().getRootLayout().findViewById(R.id.tango_ux_layout);
                        tangoUx.setLayout(tangoUxLayout);

                        // The Runnable runs once the Tango service is ready. It takes lock so
                        // onPause cannot clear tango partway through setup.
                        tango = new Tango(AndroidTools.getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "tango is initialized");

                                synchronized (lock) {
                                    // onPause may have run first, leaving nothing to connect.
                                    if (tango == null) {
                                        return;
                                    }
                                    // Now that we are connected to the TangoService, we
                                    //  set up our TangoConfig by calling setupTangoConfig().
                                    try {
                                        // The config is kept in tangoConfig but only read here, by
                                        // connect.
                                        tangoConfig = setupTangoConfig(tango);
                                        TangoUx.StartParams startParams = new TangoUx.StartParams();
                                        // once we are connected to the Service, call start()
                                        //  which will cause the TangoUX service to start.
                                        tangoUx.start(startParams);

                                        // connect() starts streaming data from the enabled sensors.
                                        tango.connect(tangoConfig);
                                        // finally, we setup our listeners to receive new data
                                        onTangoConnected();
                                        Log.i(TAG, "tango finishing initialising");
                                    }
                                    catch (TangoOutOfDateException e) {
                                        // The version of the Tango apk on the device is too old or is
                                        // not installed
                                        Log.e(TAG, "TangoOutOfDateException", e);
                                        // Shows the out-of-date notice through the TangoUx
                                        // overlay. tango stays non-null, so onPause still
                                        // disconnects it.
                                        tangoUx.showTangoOutOfDate();

                                    } catch (TangoErrorException e) {
                                        // After these errors tango is left unconnected and without
                                        // listeners. Poses never arrive until the next onResume.
                                        Log.e(TAG, "TangoErrorException", e);

                                    } catch (TangoInvalidException e) {
                                        Log.e(TAG, "TangoInvalidException", e);
                                    }
                                }
                            }
                        });
                    }
                }
        );
    }

    public static void updateOrientation() {
        WindowManager windowManager = (WindowManager) AndroidTools.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The deprecated getOrientation returns the same rotation constant as getRotation. This
        // cached value is sent with every pose.
        orientation = display.getOrientation();
    }

    public static void onPause()
    {
        // When the app is pushed to the background, we pause our Tango
        // service connection.
        if (orientationListener != null) {
            // Disabled outside lock, so rotation updates stop even if the lock is held.
            orientationListener.disable();
        }
        synchronized (lock)
        {
            try
            {
                if (tango != null)
                {
                    tango.disconnect();
                    // Setting tango to null under lock makes a ready callback that runs later
                    // return early.
                    tango = null;
                }

                if (tangoUx != null) {
                    tangoUx.stop();
                    tangoUx = null;
                }

                if (tangoUxView != null) {
                    // Removal is posted to the UI thread, so tangoUxView becomes null there and
                    // not under lock.
                    AndroidTools.getActivity().runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run() {
                                    AndroidTools.getActivity().getRootLayout().removeView(tangoUxView);
                                    tangoUxView = null;
                                }
                            }
                    );
                }

            } catch (TangoErrorException e) {
                // If disconnect throws, the remaining steps are skipped. tango and tangoUx then
                // stay set and the overlay stays attached.
                Log.e(TAG, "TangoErrorException", e);
            }
        }
    }

    /**
     * Sets up TangoConfig and returns it.  Also sets up configuration flags.
     */
    private static TangoConfig setupTangoConfig(Tango tango) {
        Log.i(TAG, "setupTangoConfig");

        // Enable motion tracking and auto recovery.
        TangoConfig config = tango.getConfig(0);

        config.putBoolean("config_enable_motion_tracking", true);
        config.putBoolean("config_enable_auto_recovery", true);

        return config;
    }

    /**
     *  Connect listeners to Tango service.
     *  Set up callbacks to send data to the native side.
     */
     private static void startupTango() {

        Log.i(TAG, "startupTango");
        ArrayList<TangoCoordinateFramePair> framePairs = new ArrayList<TangoCoordinateFramePair>();
        framePairs.add(new TangoCoordinateFramePair(2, 4));

        // These callbacks read tangoUx without lock. The null checks keep them harmless after
        // onPause has cleared it.
        tango.connectListener(framePairs, new Tango.TangoUpdateCallback() {
            @Override
            public void onPoseAvailable(TangoPoseData pose) {
                final float[] tango_translation = pose.getTranslationAsFloats();
                final float[] tango_rotation = pose.getRotationAsFloats();



                float x, y, z, qx, qy, qz, qw;

                // Translation x, y, z and the rotation quaternion in array order qx, qy, qz, qw
                // are passed unchanged, followed by the cached orientation.
                x = tango_translation[0];
                y = tango_translation[1];
                z = tango_translation[2];
                qx = tango_rotation[0];
                qy = tango_rotation[1];
                qz = tango_rotation[2];
                qw = tango_rotation[3];

                SimsTangoListener.setPose(x, y, z, qx, qy, qz, qw, orientation);
                
                if (tangoUx != null) {
                    // update UI cue so that user knows the status of Motion Tracking
                    tangoUx.updatePoseStatus(pose.statusCode);
                }
            }

            @Override
            public void onXyzIjAvailable(TangoXyzIjData xyzIj) {
                if (tangoUx != null) {
                    // Only the point count is passed on to the overlay. The point data itself is
                    // not sent to native code.
                    tangoUx.updateXyzCount(xyzIj.xyzCount);
                }
            }

            @Override
            public void onTangoEvent(TangoEvent event) {
                if (tangoUx != null) {
                    tangoUx.updateTangoEvent(event);
                }
            }
        });
    }

    private static native void setPose(float x, float y, float z, float qx, float qy, float qz, float qw, int orientation);

    private static final String TAG = SimsTangoListener.class.getSimpleName();

    // Lock to handle synchronization between the UI thread and callbacks.
    private static Object lock = new Object();

    // cached display orientation, passed along with each pose
    private static int orientation = 0;

    // views and objects for the Tango UX overlay
    private static OrientationEventListener orientationListener;
    private static View tangoUxView;
    private static TangoUx tangoUx;
    private static TangoUxLayout tangoUxLayout;

    // Tango
    private static Tango tango;
    private static TangoConfig tangoConfig;
}
