/*
 * Keeps the platform services by name, starts, stops and pauses them on request, and reports start
 * results to a native peer. Orientation data flows in through a shared OrientationListener. The
 * sensor service pushes rotation matrices to native code and compass accuracy to registered
 * listeners. An OrientationEventListener reads the sensor service's orientation and passes changes
 * to the custom service and an optional external listener. resume and pause toggle that listener
 * and forward lifecycle calls only to started services.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CustomService;
import unnamed.NativeObject;

class ServiceManager implements NativeObject {
	private static final String TAG = ServiceManager.class.getSimpleName();

	@SuppressWarnings("unused")
    private long nativePtr;

	/**
	 * The map is keyed by each service's getName(), so a second service with the same name
	 * replaces the first.
	 */
	private final Map<String, PlatformService> services;
	private final ArchitectView architectView;
	private final Activity activity;

	private final SensorService sensorService;
	private final CustomService customService;
     
	private final List<ArchitectView.SensorAccuracyChangeListener> accuracyListeners;
	private final OrientationEventListener deviceOrientationListener;
	/**
	 * This optional add-on listener is null until setOrientationEventListener is called. It
	 * receives the sensor service orientation, not the raw degrees.
	 */
	private OrientationEventListener externalOrientationListener;

	// Listener for maintaining callbacks for multiple updates
	private final OrientationListener orientationListener = new OrientationListener() {
		@Override
		public void onRelativeDeviceOrientationChanged(int percentage) {
			// No implementation yet
		}

		// Only the rotation matrix goes to native code; the accuracy value is not used here.
		@Override
		public void onDeviceAlignmentChanged(float[] rotationMatrix, float accuracy) {
			setOrientationMatrix(rotationMatrix);
		}

		@Override
		public void onCompassAccuracyChanged(int accuracy) {
			for (ArchitectView.SensorAccuracyChangeListener listener: accuracyListeners) {
				listener.onCompassAccuracyChanged(accuracy);
			}
		}

        // The same value is forwarded to both consumers, skipping whichever is null.
        @Override
        public void onAbsoluteDeviceOrientationChanged(int degrees) {
            if (customService != null) {
                customService.onOrientationChanged(degrees);
            }

			if (externalOrientationListener != null) {
				externalOrientationListener.onOrientationChanged(degrees);
			}
        }
	};

	public ServiceManager(Activity activity, CustomService customService, ArchitectView architectView) {

		this.architectView = architectView;
		this.services = new HashMap<String, PlatformService>();
		this.activity = activity;
		this.accuracyListeners = new ArrayList<ArchitectView.SensorAccuracyChangeListener>();

		// initialize native internal sensor service
		this.sensorService = new SensorService(this.activity, this.orientationListener);
		this.services.put(this.sensorService.getName(), this.sensorService);

		// create custom service with native API
		this.customService = customService;
		// customService must not be null, because its name is read here for the map key.
		this.services.put(this.customService.getName(), this.customService);

		createNative();

		/*
		 * internal device orientation listener.
		 *
		 * Whenever the orientation reported by the sensor service changes, the orientation
		 * listener above is called, which informs the custom service and the add-on
		 * orientation listener.
		 */
		deviceOrientationListener = new OrientationEventListener(this.activity, SensorManager.SENSOR_DELAY_GAME) {

			// The degrees argument is not used; the sensor service orientation is read instead. It
			// is forwarded on the first callback and afterwards only when it differs from
			// lastOrientation, so readings 0, 0, 90 forward 0 and then 90.
			@Override
			public void onOrientationChanged(int degrees) {

				// get current sensor rotation meta data
				int newOrientation = sensorService.getOrientation();

				// determine if we need to perform an action
				if (!orientationInitialized || newOrientation != lastOrientation) {

					lastOrientation = newOrientation;

					orientationInitialized = true;

					// call the listener
					orientationListener.onAbsoluteDeviceOrientationChanged(newOrientation);
				}
			}
		};
	}

	public SensorService getSensorService() {
		return this.sensorService;
	}

	public CustomService getCustomService() {
		return this.customService;
	}

	/**
	 * An unknown name gives false; otherwise the result is whatever the service's prepare returns.
	 */
	public boolean invokeService(String serviceName, Object args) {

		PlatformService service = this.services.get(serviceName);

		if (service != null) {
			// service preparation takes place
			return service.prepare(args);
		}

		return false;
	}

	/**
	 * The orientation listener is enabled even when no service is started.
	 */
	public void resume() {

		deviceOrientationListener.enable();
		for (PlatformService service : services.values()) {
			if (service.isStarted())
				service.onResume();
		}
	}

	public void pause() {
		deviceOrientationListener.disable();
		for (PlatformService service : services.values()) {
			if (service.isStarted()) service.onPause();
		}
	}

	/**
	 * Every service gets onDestroy, started or not, before the native peer is released.
	 */
	public void destroy() {
		for (PlatformService service : services.values()) {
			service.onDestroy();
		}
		destroyNative();
	}

	/**
	 * This returns true in every case. The outcome of start is reported only to native code, and
	 * an unknown or already started service triggers no report.
	 */
	public boolean startService(String serviceName) {
		PlatformService service = this.services.get(serviceName);
		if (service != null && !service.isStarted()) {
			if (service.start())
				platformServiceStarted(serviceName);
			else
				platformServiceFailed(serviceName, "could not start service");
		}
		return true;
	}

	public void stopService(String serviceName) {
		PlatformService service = this.services.get(serviceName);
		// Once the activity is finishing, nothing is stopped and services keep their started
		// state.
		if (this.activity != null && !activity.isFinishing()) {
			if (service != null && service.isStarted()) {
				service.stop();
			}
		}
	}

	public void onServiceStopped(String serviceName) {
	}

	/** add a ArchitectView.SensorAccuracyChangeListener to this platform service manager */
	public void addSensorAccuracyListener(ArchitectView.SensorAccuracyChangeListener listener) {
		this.accuracyListeners.add(listener);
	}

	/** removes a ArchitectView.SensorAccuracyChangeListener from this platform service manager */
	public void removeSensorAccuracyListener(ArchitectView.SensorAccuracyChangeListener listener) {
		this.accuracyListeners.remove(listener);
	}

	/**
	 * @param nativePtr the native reference to the {@link ArchitectView} instance
	 */
	public void connectNative(long nativePtr) {
		// The sensor service is linked to the same native view reference.
		setNativeArchitectView(nativePtr);
		sensorService.connectNative(nativePtr);
	}

	@Override
	public native void createNative();


	@Override
	public long getNativePointer() {
		return nativePtr;
	}

	@Override
	public native void destroyNative();

	private native void setNativeArchitectView(long nativePtr);

	private native void platformServiceStarted(String serviceName);

	private native void platformServiceFailed(String serviceName, String errorMessage);

	private native void setOrientationMatrix(float[] matrix);

    /**
     * These fields hold the state of deviceOrientationListener. The initial lastOrientation of 0
     * is not compared against until the first callback sets orientationInitialized.
     */
    private int lastOrientation = 0;
    private boolean orientationInitialized = false;

	public void setOrientationEventListener(OrientationEventListener listener) {

		/** Add on orientation listener */
		this.externalOrientationListener = listener;
	}

}
