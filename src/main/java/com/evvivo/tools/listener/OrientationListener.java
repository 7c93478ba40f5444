package com.evvivo.tools.listener;

/**
 * Receives the device's orientation and the compass accuracy.
 */
public interface OrientationListener {
	public void onRelativeDeviceOrientationChanged(int percentage);
	/**
	 * rotationMatrix is a 4x4 matrix of 16 floats; accuracy is the rotation event's own accuracy.
	 */
	public void onDeviceAlignmentChanged(float[] rotationMatrix, float accuracy);
	public void onCompassAccuracyChanged(int accuracy);
	public void onAbsoluteDeviceOrientationChanged(int degrees);
}
