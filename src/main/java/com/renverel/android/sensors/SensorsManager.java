/*
 * Forwards accelerometer readings from the Android sensor service to native code, limited to a
 * chosen rate and rotated into one of four axis layouts. One shared instance is created through
 * getInstance. A caller loads the accelerometer with loadDefaultSensor, sets a rate with
 * setAccelerometerFrequency, and then pairs onPause and onResume calls, which unregister and
 * register the listener under a nesting counter. Each reading that passes the rate check goes to
 * the native didAccelerate along with the milliseconds since the previous passed reading.
 */
package com.renverel.android.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.renverel.android.main.ndkActivity.NdkActivity;

import java.lang.reflect.Method;

public final class SensorsManager implements SensorEventListener{
	
	private static SensorsManager 		instance					= null;
	private SensorManager 				sensorManager				= null;
	NdkActivity activity											= null;
	/**
	 * Counts outstanding pauses; it starts at 1 so the object stays paused until the first
	 * onResume brings it to 0, and two onPause calls need two onResume calls before sensors are
	 * registered again.
	 */
	private int 						pauseCount					= 1;
	private final Sensor[] 				sensors						= new Sensor[1];
	private OrientationEventListener	orientationListener			= null;
	private Method						refreshMethod				= null;
	/**
	 * Smallest gap in ms between forwarded readings; the default of Integer.MAX_VALUE lets none
	 * through until setAccelerometerFrequency gets a non-zero rate.
	 */
	private int 						minIntervalMs 				= Integer.MAX_VALUE;
	private int 						axisMode					= 1;
	private long 						lastTimestampMs 			= 0;
	
	private SensorsManager(NdkActivity activity)
	{
		this.activity = activity;
		this.sensorManager = (SensorManager) this.activity.getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * Keeps the activity from the first call; later calls return the same instance and ignore
	 * their argument.
	 */
	public static SensorsManager getInstance(NdkActivity activity)
	{
		if (instance == null)
		{
			instance = new SensorsManager(activity);
		}
		return instance;
	}
	
	public void loadDefaultSensor(int sensor)
	{
		if (sensor == Sensor.TYPE_ACCELEROMETER)
		{
			sensors[0] = sensorManager.getDefaultSensor(sensor);
		}
	}
	
	public native void NativeInit();
	
	public void onPause()
	{
		if (pauseCount++ != 0)
			return;
		
		for (int i = 0; i < sensors.length; i++)
			sensorManager.unregisterListener(this, sensors[i]);
		
		if (orientationListener != null)
			orientationListener.disable();
	}
	
	public void onResume()
	{
		if (--pauseCount != 0)
			return;
		
		refreshOrientation();
		
		if (orientationListener != null)
			orientationListener.enable();
		
		for (int i=0; i<sensors.length; i++)
		{
			sensorManager.registerListener(this, sensors[i], SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	public void refreshOrientation()
	{
		return;
	}
	
	public void setAccelerometerFrequency(int frequency) {
		// Integer division turns a rate in Hz into a gap, e.g. 60 gives 16 ms and 3 gives 333 ms,
		// while 0 stops forwarding.
		minIntervalMs = (frequency == 0) ? Integer.MAX_VALUE : 1000 / frequency;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (pauseCount != 0)
			return;

		if (event.sensor == sensors[0])
		{
			// Event timestamps are in nanoseconds; because lastTimestampMs starts at 0, the first
			// reading is measured against the whole time since the clock's origin.
			final long currentTimestampMs = event.timestamp / 1000000;
			final long elapsedTimeMs = (currentTimestampMs - lastTimestampMs);
			if (elapsedTimeMs >= minIntervalMs)
			{
				// Rotates device axes into the caller's frame, e.g. mode 1 (the default) sends
				// (-y, x, z); a mode outside 0 to 3 sends nothing but still advances
				// lastTimestampMs.
				switch (axisMode) {
				case 0:
					// Math.round widens the long gap to float and returns an int.
					didAccelerate(Math.round(elapsedTimeMs), event.values[0], event.values[1], event.values[2]);
					break;
				case 1:
					didAccelerate(Math.round(elapsedTimeMs), -event.values[1], event.values[0], event.values[2]);
					break;
				case 2:
					didAccelerate(Math.round(elapsedTimeMs), -event.values[0], -event.values[1], event.values[2]);
					break;
				case 3:
					didAccelerate(Math.round(elapsedTimeMs), event.values[1], -event.values[0], event.values[2]);
					break;
				}

				lastTimestampMs = currentTimestampMs;
			}
		}
	}
	
	public native void didAccelerate(int elapsedTimeMs, float x, float y, float z);
		
}
