/*
 * Streams the device's rotation-vector sensor to native code. start registers a listener at game
 * rate, and each event's first four values go to the native onSensorChanged. stop unregisters that
 * listener and clears the manager, so it must follow a start.
 */
package com.ea.games.simsfreeplay;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.renverel.android.tools.AndroidTools;

public final class MotionData
{
    public static void start ()
    {
        Log.i("MotionData", "start()");
        sensorManager = (SensorManager) AndroidTools.getActivity().getSystemService( Context.SENSOR_SERVICE );
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        sensorListener = new SensorListener();
        sensorManager.registerListener( sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    public static void stop ()
    {
        Log.i("MotionData", "stop()");
        
        // sensorListener is kept after stop. The next start replaces it with a new instance.
        sensorManager.unregisterListener(sensorListener);
        sensor = null;
        sensorManager = null;
    }
    
    private static native void onSensorChanged (float x, float y, float z, float accuracy);
    static class SensorListener implements SensorEventListener
    {
        @Override
        public void onAccuracyChanged (Sensor sensor, int accuracy)
        {
            Log.i("MotionData", "onAccuracyChanged - accuracy="+accuracy);
        }
        
        @Override
        public void onSensorChanged (SensorEvent event)
        {
            // Passes four sensor values in array order. The fourth lands in the native parameter
            // named accuracy.
            MotionData.onSensorChanged(event.values[0], event.values[1], event.values[2], event.values[3]);
        }
    }
    
    private static SensorManager sensorManager;
    private static Sensor sensor;
    private static SensorEventListener sensorListener;
}
