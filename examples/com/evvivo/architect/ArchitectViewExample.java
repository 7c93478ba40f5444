/*
 * What it shows: an app's use of ArchitectView. An Activity holds one ArchitectView and hands it its
 * life (onCreate with a StartupConfiguration, onResume, onPause, onDestroy); it registers a plugin
 * that prints each camera frame's size and a compass accuracy listener that prints, and loads a
 * page. Robolectric plays the system's part: a back camera, the camera preview's surface, one
 * preview frame and one accuracy change of the magnetic-field sensor. The output is what reached
 * the plugin and the listener. The AR engine's native methods are no-ops under Robolectric.
 *
 * How to run it: mvn -q test -Dtest=ArchitectViewExample
 */
package com.evvivo.architect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceHolder;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ArchitectViewExample {

	/** the app's part */
	public static class ArActivity extends Activity {
		/**
		 * The activity owns this view and hands it each of its own life-cycle calls; the test
		 * reaches into it to drive the preview and the camera.
		 */
		ArchitectView architectView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			architectView = new ArchitectView(this);
			setContentView(architectView);
			// registerPlugin, registerSensorAccuracyChangeListener and load use managers that
			// onCreate creates, so they must come after it or they throw NullPointerException.
			architectView.onCreate(new StartupConfiguration("example-key"));
			architectView.registerPlugin(frame -> System.out.println("plugin: camera frame "
				+ frame.getSize().getWidth() + "x" + frame.getSize().getHeight() + ", " + frame.getData().length + " bytes"));
			architectView.registerSensorAccuracyChangeListener(accuracy -> System.out.println("listener: compass accuracy "
				+ accuracy));
			try {
				architectView.load("world/index.html");
			} catch (IOException e) {
				// onCreate cannot throw a checked exception, so a load failure is wrapped and ends
				// the activity's creation.
				throw new RuntimeException(e);
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			architectView.onResume();
		}

		@Override
		protected void onPause() {
			// The view stops its camera and sensor services and releases a camera that no surface
			// took, before the activity itself pauses.
			architectView.onPause();
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			architectView.onDestroy();
			super.onDestroy();
		}
	}

	@Test
	public void run() {
		// the system's part: a back camera, which reports its view angles as real ones do (Robolectric
		// keeps a camera's parameters from one open to the next), and the compass sensors
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Set before the activity is built, so the view's onCameraOpen already reads both angles.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(compass);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));

		// setup runs create, start and resume, so the view has opened the camera when this
		// returns.
		ActivityController<ArActivity> app = Robolectric.buildActivity(ArActivity.class).setup();
		ArchitectView architectView = app.get().architectView;

		// the camera preview's surface is created; the view opens the camera
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(architectView.cameraPreview.surfaceView).getFakeSurfaceHolder();
		// The fake holder calls no callback by itself, so the test creates the surface as the
		// system would.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// one preview frame, then one accuracy change of the compass
		Camera.Size size = parameters.getPreviewSize();
		// NV21 takes width * height * 3 / 2 bytes; a 640x480 preview gives 460800.
		shadowOf(architectView.cameraPreview.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		// Every registered listener hears it; only magnetic-field accuracy is passed on as compass
		// accuracy.
		for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
			listener.onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		}

		// pause releases the camera and unregisters the sensors; destroy then frees the view's
		// native state.
		app.pause().stop().destroy();
	}
}
