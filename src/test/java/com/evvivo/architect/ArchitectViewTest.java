/*
 * Drives ArchitectView under Robolectric with a back camera, rotation-vector, magnetic-field and
 * accelerometer sensors, and shadows that replace the engine's native entry points. Recording
 * proxies replace the render view's gameplay, GL and a CustomService. Every recorded call, from
 * shadows or proxies, goes through record into the ordered calls list and the last map of latest
 * arguments per name, and the tests assert on those. Helpers build a view after onCreate, resume
 * it, fire the preview surface's creation, send sensor events, rotate the display and press the
 * calibration buttons. setUp clears the shared static records before each test.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.webkit.JavascriptInterface;

import com.evvivo.architect.plugin.Frame;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CustomService;
import unnamed.OrientedCameraPreview;
import unnamed.SurfaceCameraPreview;

/**
 * ArchitectView as an app uses it: a test a job, then its rules. Shadows and proxies
 * record what reaches the engine, whose native methods are no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ArchitectViewTest.ViewEngine.class, ArchitectViewTest.ServiceEngine.class, ArchitectViewTest.Rgb565.class})
public class ArchitectViewTest {
	static final String WORLD = "file:///android_asset/world/index.html";
	static final String CALIBRATION = "file:///android_asset/calibration/index.html";
	// Static so that the static shadow classes, which have no test instance, can record into them;
	// setUp clears both.
	static List<String> calls = new ArrayList<>();
	static Map<String, Object[]> last = new HashMap<>();
	// Read by the fake proxies on every call, so assigning these mid-test changes what later
	// isStarted and start calls return.
	boolean started, startOk = true;
	byte[] pixels;
	Activity activity;
	SensorManager sensors;
	Camera.Parameters params;

	// Replaces the view's native setStartupConfiguration, so its arguments are recorded as
	// config[key, origin, features].
	@Implements(ArchitectView.class)
	public static class ViewEngine extends ShadowViewGroup {
		@Implementation
		protected void setStartupConfiguration(String key, String origin, int features) {
			record("config", key, origin, features);
		}
	}

	// Replaces two ServiceManager methods, recording the orientation matrix it is given and each
	// failed service with its message.
	@Implements(ServiceManager.class)
	public static class ServiceEngine {
		@Implementation
		protected void setOrientationMatrix(float[] matrix) {
			record("matrix", matrix);
		}

		@Implementation
		protected void platformServiceFailed(String name, String message) {
			record("failed", name, message);
		}
	}

	/** Robolectric copies only 4-byte pixels; this packs RGB_565 as Android does */
	@Implements(Bitmap.class)
	public static class Rgb565 extends ShadowLegacyBitmap {
		/**
		 * Packs each ARGB pixel in row-major order into 5-6-5 bits. For opaque red 0xffff0000, c
		 * >> 8 & 0xf800 is 0xf800 and the green and blue masks give 0, so the short is 0xf800.
		 */
		@Implementation
		protected void copyPixelsToBuffer(Buffer buffer) {
			for (int i = 0; i < getWidth() * getHeight(); i++) {
				int c = getPixel(i % getWidth(), i / getWidth());
				((ShortBuffer) buffer).put((short) (c >> 8 & 0xf800 | c >> 5 & 0x7e0 | c >> 3 & 0x1f));
			}
		}

		@Implementation
		protected void copyPixelsFromBuffer(Buffer buffer) {
			for (int i = 0; i < getWidth() * getHeight(); i++) {
				int s = ((ShortBuffer) buffer).get();
				// Unpacks 5-6-5 and forces alpha: 0xf800 becomes 0xfff80000, so each channel's low
				// bits come back as zero and red 0xff returns as 0xf8.
				setPixel(i % getWidth(), i / getWidth(), 0xff000000 | (s & 0xf800) << 8 | (s & 0x7e0) << 5 | (s & 0x1f) << 3);
			}
		}
	}

	// Keeps every call in order in calls but only the latest arguments per name in last;
	// Arrays.toString gives the name[args] strings the tests compare.
	static void record(String name, Object... args) {
		calls.add(name + Arrays.toString(args));
		last.put(name, args);
	}

	/** records the calls; as a service it is "fake", started if started, and starts if startOk */
	<T> T fake(Class<T> type) {
		// getName answers fake and isStarted answers the started field, and neither is recorded.
		// Every other call is recorded; start returns startOk and all other methods return null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			String name = method.getName();
			if (name.matches("getName|isStarted")) {
				return name.equals("isStarted") ? started : "fake";
			}
			// glReadPixels' seventh argument is the output buffer; pixels is copied in at position
			// 0 before the call is recorded.
			if (name.equals("glReadPixels")) {
				((ByteBuffer) args[6]).put(0, pixels);
			}
			// Calls without arguments get an empty array, so they record as name[].
			record(name, args == null ? new Object[0] : args);
			return name.equals("start") ? startOk : null;
		}));
	}

	@Before
	public void setUp() {
		// The activity is built before the records are cleared, so nothing from its setup remains
		// in them.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		calls.clear();
		last.clear();
		sensors = activity.getSystemService(SensorManager.class);
		// Rotation vector and magnetic field feed OrientationManager, and the accelerometer drives
		// the device orientation listener.
		for (int type : new int[] {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER}) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		// a back camera that reports its view angles, as real ones do
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Mounted at 90 degrees and, with facing left at its default, a back camera.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// Robolectric keeps these parameters across opens, so the camera the view later opens
		// reports these angles.
		params = Camera.open(0).getParameters();
		params.set("horizontal-view-angle", "60");
		params.set("vertical-view-angle", "45");
	}

	// The gameplay proxy is set only after onCreate, so calls made during onCreate itself are not
	// recorded.
	ArchitectView view(int features) throws Exception {
		ArchitectView view = new ArchitectView(activity);
		view.onCreate(new StartupConfiguration("key", features));
		ReflectionHelpers.setField(view.renderView, "gameplay", fake(GameplayInterface.class));
		return view;
	}

	// Resumes before the surface exists, then fires the surface's creation, after which the
	// preview's camera is previewing.
	ArchitectView resumed(int features) throws Exception {
		ArchitectView view = view(features);
		view.onResume();
		return surface(view);
	}

	ArchitectView surface(ArchitectView view) {
		// Calls every registered callback's surfaceCreated, as the system would when the preview
		// surface appears.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view.cameraPreview.surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return view;
	}

	void send(int type, float... values) {
		Sensor sensor = sensors.getDefaultSensor(type);
		// Delivers one event to the listeners registered for that default sensor.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	void rotate() {
		// Rotation 1 is Surface.ROTATION_90.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(1);
	}

	List<SensorEventListener> listeners() {
		return shadowOf(sensors).getListeners();
	}

	String url(ArchitectView view) {
		return shadowOf(view.webView).getLastLoadedUrl();
	}

	/** the calibration page's OK or Close button */
	void press(ArchitectView view, boolean ok) throws Exception {
		// Finds the button by reflection on the object registered as architectView and checks it
		// has @JavascriptInterface, which a page call needs; setAccessible is needed because that
		// class is anonymous.
		Object page = shadowOf(view.webView).getJavascriptInterface("architectView");
		Method button = page.getClass().getMethod("onCalibrationClosed", boolean.class);
		assertTrue(button.isAnnotationPresent(JavascriptInterface.class));
		button.setAccessible(true);
		button.invoke(page, ok);
	}

	@Test
	public void livesThroughCreateResumePauseDestroy() throws Exception {
		ArchitectView view = view(3);
		assertTrue(view.cameraPreview instanceof SurfaceCameraPreview);
		// The render view sits two levels down: inside the preview's layout, which is inside the
		// view.
		assertSame(view, view.renderView.getParent().getParent());
		assertTrue(view.webView.getSettings().getJavaScriptEnabled());
		view.onResume();
		Camera camera = surface(view).cameraPreview.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		// Counts listeners across all sensors; after pause there must be none.
		assertEquals(2, listeners().size());
		view.onPause();
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(listeners().isEmpty());
		view.onDestroy();
		// config is the only entry from onCreate, with JAVASCRIPT_API when no origin was set; the
		// rest are the gameplay proxy's life-cycle calls.
		assertEquals("[config[key, JAVASCRIPT_API, 3], onResume[], onPause[], onDestroy[]]", calls.toString());
	}

	@Test
	public void servicesSensorsAccuracyAndOrientation() throws Exception {
		ArchitectView view = resumed(StartupConfiguration.Features.Geo);
		// invokeService passes params to the camera service. Stopping it clears the preview's
		// camera, and starting it again provides the camera that the display-orientation check
		// below reads.
		assertTrue(view.serviceManager.invokeService("camera", params));
		view.serviceManager.stopService("camera");
		assertNull(view.cameraPreview.camera);
		view.serviceManager.startService("camera");
		// A z of 0.7071 is a 90-degree turn about z, whose 4x4 matrix has -2 * 0.7071 * 0.7071 =
		// -1 as its second entry.
		send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0.7071f);
		assertEquals(-1, ((float[]) last.get("matrix")[0])[1], 0.001);
		List<Integer> accuracies = new ArrayList<>();
		view.registerSensorAccuracyChangeListener(accuracies::add);
		for (SensorEventListener listener : listeners()) {
			listener.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 2);
		}
		assertEquals("[2]", accuracies.toString());
		// Display rotation 90 with the back camera mounted at 90 gives (90 - 90 + 360) % 360 = 0,
		// as in CameraUtils.setCameraDisplayOrientation.
		rotate();
		send(Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);
		assertEquals(0, shadowOf(view.cameraPreview.camera).getDisplayOrientation());
		assertTrue(calls.contains("orientationChanged[1]"));
	}

	@Test
	public void registeredPluginReceivesEveryFrame() throws Exception {
		ArchitectView view = resumed(3);
		List<Frame> frames = new ArrayList<>();
		view.registerPlugin(frames::add);
		// 460800 bytes is 640 * 480 * 3 / 2, one NV21 frame at 640x480.
		byte[] data = new byte[460800];
		shadowOf(view.cameraPreview.camera).invokePreviewCallback(data);
		shadowOf(view.cameraPreview.camera).invokePreviewCallback(data);
		assertEquals(2, frames.size());
		// The plugin receives the same array the camera delivered, not a copy.
		assertSame(data, frames.get(1).getData());
		Camera.Size size = view.cameraPreview.camera.getParameters().getPreviewSize();
		assertEquals(size.width + "x" + size.height, frames.get(1).getSize().getWidth() + "x" + frames.get(1).getSize().getHeight());
	}

	@Test
	public void renderViewDrivenAsTheGlThread() throws Exception {
		ArchitectView view = resumed(3);
		// Driven by hand as the GL thread would: surface created, a 480x640 portrait surface, then
		// one frame.
		Gameplay3dView.GameRenderer renderer = view.renderView.new GameRenderer();
		GL10 gl = fake(GL10.class);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 640);
		renderer.onDrawFrame(gl);
		view.renderView.setCullingDistance(500);
		view.renderView.setFarClippingPlane(900);
		// portrait: the camera's vertical angle
		assertEquals(45, (Float) last.get("setFieldOfView")[0], 0.001);
		// onSurfaceChanged reports orientation 0 exactly once.
		assertEquals(1, Collections.frequency(calls, "orientationChanged[0]"));
		assertTrue(calls.containsAll(Arrays.asList("onDrawFrame[]", "setCullingDistance[500.0]", "setFarClippingPlane[900.0]")));
	}

	@Test
	public void calibrationPageWhileNoCalibrationFile() throws Exception {
		ArchitectView view = view(3);
		File file = new File(Environment.getExternalStorageDirectory(), "Evvivo/calibration.js");
		view.onResume();
		// The first resume, before any world is loaded, creates nothing. After load, the next
		// resume creates the directory and, with no file there, switches to the calibration page.
		assertFalse(file.getParentFile().exists());
		view.load("world/index.html");
		view.onPause();
		view.onResume();
		assertTrue(file.getParentFile().isDirectory());
		assertEquals(CALIBRATION, url(view));
		// OK returns to the world, because loading the calibration page left lastWorldUrl
		// unchanged.
		press(view, true);
		assertEquals(WORLD, url(view));
		// Once the file exists, resuming stays on the world.
		assertTrue(file.createNewFile());
		view.onPause();
		view.onResume();
		assertEquals(WORLD, url(view));
		assertTrue(view.calibrationManager.deleteCalibrationFile());
		assertFalse(file.exists());
	}

	@Test
	public void startupConfigurationReachesTheEngine() throws Exception {
		// Without an origin set, the features default to 3. The origin TITANIUM is passed as is,
		// while lowercase titanium records JAVASCRIPT_API.
		StartupConfiguration config = new StartupConfiguration("key");
		config.setOrigin("TITANIUM");
		new ArchitectView(activity).onCreate(config);
		config = new StartupConfiguration("key", 1, StartupConfiguration.CameraPosition.FRONT);
		config.setOrigin("titanium");
		ArchitectView view = new ArchitectView(activity);
		view.onCreate(config);
		assertEquals("[config[key, TITANIUM, 3], config[key, JAVASCRIPT_API, 1]]", calls.toString());
		assertEquals(StartupConfiguration.CameraPosition.FRONT, view.getCurrentCamera());
	}

	@Test
	public void previewFollowsTheFeatures() throws Exception {
		// Geo alone gives OrientedCameraPreview, and Tracking2D alone gives SurfaceCameraPreview.
		assertTrue(view(StartupConfiguration.Features.Geo).cameraPreview instanceof OrientedCameraPreview);
		assertTrue(resumed(StartupConfiguration.Features.Tracking2D).cameraPreview instanceof SurfaceCameraPreview);
		// the device orientation listener only: no sensors without Geo
		assertEquals(1, listeners().size());
	}

	ServiceManager manager() {
		// A manager over a fake service named fake with no view, plus an orientation listener that
		// records external[orientation].
		ServiceManager manager = new ServiceManager(activity, fake(CustomService.class), null);
		manager.setOrientationEventListener(new OrientationEventListener(activity) {
			@Override
			public void onOrientationChanged(int orientation) {
				record("external", orientation);
			}
		});
		return manager;
	}

	@Test
	public void unknownNamesFailedStartsAndOnlyStartedServicesResumedOrPaused() {
		ServiceManager manager = manager();
		// For an unknown name, invoke returns false while start still returns true and stop
		// records nothing.
		assertFalse(manager.invokeService("gps", null));
		assertTrue(manager.startService("gps"));
		manager.stopService("gps");
		// A start that fails still returns true but records failed with the service name.
		startOk = false;
		assertTrue(manager.startService("fake"));
		manager.resume();
		manager.pause();
		// Only while isStarted is true do resume and pause reach the service.
		started = true;
		manager.resume();
		manager.pause();
		assertEquals("[start[], failed[fake, could not start service], onResume[], onPause[]]", calls.toString());
	}

	@Test
	public void noStopWhileTheActivityIsFinishing() throws Exception {
		ArchitectView view = resumed(3);
		// While the activity is finishing, pause leaves one sensor listener registered, and only
		// destroy removes it.
		activity.finish();
		view.onPause();
		assertEquals(1, listeners().size());
		view.onDestroy();
		assertTrue(listeners().isEmpty());
	}

	@Test
	public void orientationHandedOnOncePerChange() {
		// the add-on listener is optional
		ServiceManager bare = new ServiceManager(activity, fake(CustomService.class), null);
		// Without the add-on listener, only the service hears the orientation.
		bare.resume();
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
		bare.pause();
		manager().resume();
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
		send(Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);
		rotate();
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
		// Each manager reports the display rotation on its first event, then only after it
		// changes; the landscape event, which leaves the display rotation alone, reports nothing.
		assertEquals("[onOrientationChanged[0], onOrientationChanged[0], external[0], onOrientationChanged[1], external[1]]", calls.toString());
	}

	// Sets the horizontal angle and zoom index, applies the parameters, runs onSurfaceChanged on a
	// 1x1 surface and returns the field of view last set.
	float fieldOfView(Gameplay3dView view, String horizontal, int zoom) {
		params.set("horizontal-view-angle", horizontal);
		params.set("zoom", zoom);
		view.setCameraParameters(params);
		view.new GameRenderer().onSurfaceChanged(fake(GL10.class), 1, 1);
		return (Float) last.get("setFieldOfView")[0];
	}

	@Test
	public void fieldOfViewZoomCorrectedOrDefault() throws Exception {
		Gameplay3dView view = view(3).renderView;
		params.set("zoom-supported", "true");
		params.set("zoom-ratios", "100,200");
		// Zoom index 1 selects ratio 200, so the 45-degree vertical angle narrows to 2 *
		// atan(tan(22.5°) / 2) ≈ 23.402.
		assertEquals(23.402, fieldOfView(view, "60", 1), 0.001);
		// defaults: 54 degrees wide, and high as the 640x480 preview, or 42 without angles
		assertEquals(40.5, fieldOfView(view, "80", 1), 0.001);
		params.remove("vertical-view-angle");
		// Without a vertical angle, the expected 42 holds even at zoom index 1.
		assertEquals(42, fieldOfView(view, "60", 1), 0.001);
	}

	@Test
	public void captureFlipsRowsAndSwapsRedAndBlue() throws Exception {
		ArchitectView view = view(3);
		Gameplay3dView.GameRenderer renderer = view.renderView.new GameRenderer();
		GL10 gl = fake(GL10.class);
		List<Bitmap> shots = new ArrayList<>();
		// The capture is requested before any frame, and the 1x2 layout is applied only after the
		// first frame.
		view.captureScreen(shots::add);
		renderer.onDrawFrame(gl);
		view.renderView.layout(0, 0, 1, 2);
		// as GL reads them, bottom row first: red, then blue
		pixels = new byte[] {(byte) 0xf8, 0, 0, -1, 0, 0, (byte) 0xf8, -1};
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		// Three frames are drawn but one bitmap is delivered, so a request is answered once.
		assertEquals(1, shots.size());
		assertEquals(0xff0000f8, shots.get(0).getPixel(0, 0));
		assertEquals(0xfff80000, shots.get(0).getPixel(0, 1));
	}

	@Test
	public void closeStoresTheCalibrationOptOut() throws Exception {
		// OK leaves the calibration page to show again on the next resume, while Close makes later
		// resumes stay on the world.
		ArchitectView view = view(3);
		view.load("world/index.html");
		view.onResume();
		press(view, true);
		view.onPause();
		view.onResume();
		assertEquals(CALIBRATION, url(view));
		press(view, false);
		view.onPause();
		view.onResume();
		assertEquals(WORLD, url(view));
	}
}
