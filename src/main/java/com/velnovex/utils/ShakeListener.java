package com.velnovex.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.velnovex.VelnovexApp;

/**
 * Detects shakes from accelerometer readings. A shake is reported when a spike settles, at most
 * once per 1000 ms.
 */
public class ShakeListener implements SensorEventListener {

	private SensorManager sensorManager;
	private int sensitivity;
	private int threshold;
	private long lastShake;
	
	private float[] last;
	private boolean shakeStarted;
	
	/**
	 * Sets a new shake listener.
	 * 
	 * @param listener The listener that will be called on shake
	 * @param sensitivity The sensitivity of the shake from 0-100 (higher is more sensitive)
	 */
	public void setOnShakeListener(OnShakeListener listener, int sensitivity) {
		// Sensitivity 80 gives threshold 20; 100 or more is clamped to 1.
		this.threshold = Math.max(100 - sensitivity, 1);
		
		this.shakeListener = listener;
	}
	
	/**
	 * Puts the device into listening mode (should be called when the activity resumes)
	 */
	public void resume() {
		// The baseline is reset to zeros, so the first reading after resume is compared against 0,
		// 0, 0.
		this.last = new float[]{0, 0, 0};
		
		// Create the sensor listener
		if (this.sensorManager == null) {
	        this.sensorManager = (SensorManager)VelnovexApp.getAppContext().getSystemService(Context.SENSOR_SERVICE);
	        if (this.sensorManager != null) {
	        	boolean supported = this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	        	if (!supported) {
	        		// Registration failed, so the listener is removed before throwing; callers
	        		// must handle the exception.
	        		this.sensorManager.unregisterListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	        		throw new UnsupportedOperationException("Accelerometer not supported");
	        	}
	        } else {
	        	throw new UnsupportedOperationException("Sensors not supported");
	        }
		}
	}
	
	/**
	 * Stops listening for sensor input (should be called when the activity pauses)
	 */
	public void pause() {
		if (this.sensorManager != null) {
			this.sensorManager.unregisterListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			// Cleared so the next resume registers again.
			this.sensorManager = null;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Intentionally left empty
	}

	public boolean accelerationIsShaking(float[] last, float[] current, double threshold) {
        double deltaX = Math.abs(last[0] - current[0]);
        double deltaY = Math.abs(last[1] - current[1]);
        double deltaZ = Math.abs(last[2] - current[2]);

        // At least two of the three axes must change by more than the threshold; a single-axis
        // jolt is ignored.
        return (deltaX > threshold && deltaY > threshold) ||
                (deltaX > threshold && deltaZ > threshold) ||
                (deltaY > threshold && deltaZ > threshold);
    }
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		float[] curr = new float[] {event.values[0], event.values[1], event.values[2]};
		
        boolean accellerationChanged = this.accelerationIsShaking(this.last, curr, this.threshold);
        // A spike starts a shake, and the next calm reading ends it. The flag is cleared even when
        // the event is suppressed by the 1000 ms limit.
        if (!this.shakeStarted && accellerationChanged) {
            this.shakeStarted = true;
        } else if (this.shakeStarted && !accellerationChanged) {
			if (now - this.lastShake > 1000) {
				// Emit the shake event if enough time has elapsed since the last one
				if (this.shakeListener != null) {
					this.shakeListener.onShake();
				}

				this.lastShake = now;
			}
			this.shakeStarted = false;
        }
        this.last = new float[] {event.values[0], event.values[1], event.values[2]};
	}
	
	public interface OnShakeListener {
		public void onShake();
	}
	
	/* BEGIN CALLBACK VARIABLES */
	private OnShakeListener shakeListener;
}
