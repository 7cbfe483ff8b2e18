/*
 * Captures a SensorEvent as a standalone snapshot with its own copy of the values. It can
 * optionally rotate the x and y axes for motion and position sensor types.
 */
package com.evlerio.airkan.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class SensorData {
	public int type;
	public long timestamp;
	public int accuracy;
	public float values[];
	public SensorData(SensorEvent event, boolean rotate) {
		this.type = event.sensor.getType();
		this.timestamp = event.timestamp;
		this.accuracy = event.accuracy;
		this.values = new float[event.values.length];
		System.arraycopy(event.values, 0, values, 0, event.values.length);
		if (rotate) {
			// rotate the x/y axes by 90 degrees
			switch(type) {
				case Sensor.TYPE_ACCELEROMETER:
				case Sensor.TYPE_MAGNETIC_FIELD:
				case Sensor.TYPE_ORIENTATION:
				case Sensor.TYPE_GYROSCOPE:
				case Sensor.TYPE_GRAVITY:
				case Sensor.TYPE_LINEAR_ACCELERATION:
				case Sensor.TYPE_ROTATION_VECTOR:
					// (x, y) becomes (-y, x); for example (1, 2) becomes (-2, 1). The new values
					// are read from event.values because values[0] has already been overwritten.
					// Third and later values are left unchanged.
					values[0] = -event.values[1];
					values[1] = event.values[0];
					break;
				default:
					break;
			}
		}
	}
}
