/*
 * Registers itself for the rotation-vector and magnetic-field sensors and fans their events out to
 * its OrientationListeners. Rotation-vector events become a 4x4 rotation matrix passed with the
 * event accuracy. Accuracy changes of the magnetic-field sensor pass on as compass accuracies.
 * initialize must run before resume, pause or destroy, which use the SensorManager it fetches;
 * resume registers only the sensors the device has.
 */
package com.evvivo.tools.listener;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns rotation-vector events into rotation matrices and magnetic-field accuracy changes into
 * compass accuracies, for its listeners.
 */
public class OrientationManager implements SensorEventListener {
	private final Activity activity;
	/**
	 * The sampling delay passed to every registerListener call.
	 */
	private final int sensorDelay;
	private final List<OrientationListener> listeners = new ArrayList<OrientationListener>();
	/**
	 * Null until initialize; pause and destroy dereference it.
	 */
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	private Sensor magneticSensor;

	public OrientationManager(Activity activity, int sensorDelay) {
		this.activity = activity;
		this.sensorDelay = sensorDelay;
	}

	public void initialize(Activity activity) {
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null for a missing sensor, and resume then skips that sensor.
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void resume(Activity activity) {
		if (rotationSensor != null) {
			sensorManager.registerListener(this, rotationSensor, sensorDelay);
		}
		if (magneticSensor != null) {
			sensorManager.registerListener(this, magneticSensor, sensorDelay);
		}
	}

	public void pause(Activity activity) {
		// One call covers both sensors, because the same listener was registered for each.
		sensorManager.unregisterListener(this);
	}

	public void registerListener(OrientationListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(OrientationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the display's current rotation, a Surface.ROTATION_* value
	 */
	public int getOrientation() {
		// Uses the activity given to the constructor, not the one passed to the life-cycle
		// methods.
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	public void destroy(Activity activity) {
		pause(activity);
		listeners.clear();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			// Sixteen elements make getRotationMatrixFromVector fill a 4x4 matrix; a new array
			// each event means a listener that keeps one is not overwritten by the next.
			final float[] rotationMatrix = new float[16];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			for (OrientationListener listener : listeners) {
				listener.onDeviceAlignmentChanged(rotationMatrix, event.accuracy);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes of the rotation-vector sensor are ignored.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			for (OrientationListener listener : listeners) {
				listener.onCompassAccuracyChanged(accuracy);
			}
		}
	}
}
