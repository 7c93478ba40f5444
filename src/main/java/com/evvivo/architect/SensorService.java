/*
 * A platform service that starts and stops device orientation updates and owns a native sensor
 * peer. Starting resumes the OrientationManager and registers the listener passed in, and stopping
 * pauses and unregisters it. onDestroy tears down both the manager and the native side. Location
 * fixes enter native code through the two setLocation methods.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationManager;
import com.evvivo.tools.services.PlatformService;

import unnamed.NativeObject;

class SensorService implements PlatformService, NativeObject {

	private final static int DEFAULT_SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;

	@SuppressWarnings("unused")
	private long nativePtr;

	/**
	 * It starts as STOPPED. Only start and stop change it, and isStarted reads it.
	 */
	private PlatformService.State state = PlatformService.State.STOPPED;

	private final OrientationManager orientationManager;

	private final OrientationListener listener;
	private final Activity activity;

	/**
	 * The orientation manager is created and initialised at game-rate sensor delay before the
	 * native peer is created.
	 */
	public SensorService(Activity activity, OrientationListener listener) {
		this.activity = activity;
		this.orientationManager = new OrientationManager(activity, DEFAULT_SENSOR_DELAY);
		this.orientationManager.initialize(activity);
		this.listener = listener;
		createNative();
	}

	@Override
	public boolean prepare(Object options) {
		return true;
	}

	@Override
	public boolean start() {
		state = PlatformService.State.STARTED;

		orientationManager.resume(activity);
		orientationManager.registerListener(this.listener);
		return true;
	}

	@Override
	public void stop() {
		state = PlatformService.State.STOPPED;

		this.orientationManager.pause(activity);
		this.orientationManager.unregisterListener(this.listener);
	}

	/**
	 * This is empty because sensor updates follow start and stop, not the activity lifecycle.
	 */
	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		orientationManager.destroy(activity);
		destroyNative();
	}

	@Override
	public boolean isStarted() {
		return state.equals(PlatformService.State.STARTED);
	}

	@Override
	public String getName() {
		return "sensors_proxy";
	}

	public int getOrientation() {
		return orientationManager.getOrientation();
	}

	public void connectNative(long nativePtr) {
		setNativeArchitectView(nativePtr);
	}

	@Override
	public native void createNative();

	private native void setNativeArchitectView(long nativePtr);

	@Override
	public long getNativePointer() {
		return nativePtr;
	}

	@Override
	public native void destroyNative();

	native void setLocation(double latitude, double longitude, double altitude, String accuracy, float altitudeAccuracy, long timeout);
    /**
     * This variant is for fixes with no altitude. Both location methods take the accuracy as a
     * string plus an altitude accuracy and a timeout.
     */
    native void setLocationAltitudeUnknown(double latitude, double longitude, String accuracy, float altitudeAccuracy, long timeout);
}
