/*
 * Builds and wires the AR view. onCreate reads the StartupConfiguration's camera position and
 * feature bits, creates the native side and passes it the key, origin and features. It then picks
 * a camera preview by the Tracking2D bit, nests the render view inside that preview and lays a
 * transparent JavaScript WebView over both. It also connects the service manager, render view and
 * plugin manager to one native pointer. The app forwards onResume, onPause and onDestroy, which
 * start and stop the camera and sensor services and release a camera left unused. CameraListener
 * callbacks pass camera parameters on and open or close the video renderer, and load remembers the
 * last world url so reloadLastWorld can return to it.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evvivo.architect.StartupConfiguration.CameraPosition;
import com.evvivo.architect.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.CalibrationListener;
import unnamed.CalibrationManager;
import unnamed.CameraListener;
import unnamed.CameraVideoRenderer;
import unnamed.NativeObject;
import unnamed.OrientedCameraPreview;
import unnamed.SurfaceCameraPreview;
import unnamed.VideoRenderer;

/**
 * The AR view an app puts on screen: it creates the camera preview, the render view, the services,
 * the plugins and the calibration, joins them to each other and to the engine, and hands the app's
 * calls on to them.
 */
public class ArchitectView extends FrameLayout implements CameraListener, NativeObject {

	public static final String TAG = ArchitectView.class.getSimpleName();

	public interface SensorAccuracyChangeListener {
		void onCompassAccuracyChanged(int accuracy);
	}

	public interface CaptureScreenCallback {
		void onScreenCaptured(Bitmap screenCapture);
	}

	public enum CameraFocusMode {
		ONCE, CONTINUOUS
	}

	/**
	 * Returned by getNativePointer and held for the native side; no Java line here assigns it, so
	 * it reads 0 unless native code sets it.
	 */
	@SuppressWarnings("unused")
	private long nativePtr;

	/**
	 * the url of the world last loaded, "" until one is
	 */
	public String lastWorldUrl = "";

	private final Activity activity;
	/**
	 * Kept in registration order; registerPlugin appends duplicates too, and nothing here removes
	 * an entry.
	 */
	private final List<Plugin> registeredPlugins = new ArrayList<Plugin>();
	/**
	 * Set from the configuration in onCreate and by setCameraPositionSimple, which changes only
	 * this field and reopens nothing.
	 */
	private CameraPosition currentCamera;
	/**
	 * Bit set of StartupConfiguration.Features: onCreate picks the preview by Tracking2D, and
	 * onResume starts the sensor service only when Geo is set.
	 */
	private int features;

	/**
	 * All of these are null until onCreate runs; onResume, onPause, onDestroy, load and the
	 * register methods dereference them, so onCreate must come first.
	 */
	CameraPreviewBase cameraPreview;
	PlatformCamera platformCamera;
	Gameplay3dView renderView;
	VideoRenderer videoRenderer;
	WebView webView;
	ServiceManager serviceManager;
	PluginManager pluginManager;
	CalibrationManager calibrationManager;

	/**
	 * Only stores the activity; every part is built later, in onCreate.
	 */
	public ArchitectView(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * creates the parts of the view and connects them
	 */
	public void onCreate(StartupConfiguration config) {
		currentCamera = config.getCameraMode();
		features = config.getFeatures();
		// createNative must run before any getNativePointer call below, because the PlatformCamera
		// and each connectNative call take that pointer.
		createNative();
		setStartupConfiguration(config.getKey(), config.getOrigin(), features);

		// Tracking2D selects SurfaceCameraPreview; any feature set without that bit, Geo alone for
		// example, gets OrientedCameraPreview.
		if ((features & StartupConfiguration.Features.Tracking2D) != 0) {
			cameraPreview = new SurfaceCameraPreview(this, activity);
		} else {
			cameraPreview = new OrientedCameraPreview(this, activity);
		}
		platformCamera = new PlatformCamera(getNativePointer());
		cameraPreview.setPlatformCamera(platformCamera);

		videoRenderer = new CameraVideoRenderer();
		renderView = new Gameplay3dView(activity);
		renderView.setRenderListener(videoRenderer);
		// The render view goes into the preview's layout, not into this frame, so the preview is
		// its parent and this view its grandparent.
		cameraPreview.addViewToLayout(renderView);
		addView(cameraPreview);

		// Added after the preview, so it draws on top; the transparent background lets the camera
		// and render views show through.
		webView = new WebView(activity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView);

		serviceManager = new ServiceManager(activity, cameraPreview, this);
		// Every orientation change the service manager reports makes the render view recheck its
		// orientation.
		serviceManager.setOrientationEventListener(new OrientationEventListener(activity) {
			@Override
			public void onOrientationChanged(int orientation) {
				renderView.checkOrientation();
			}
		});
		pluginManager = new PluginManager();
		// All three receive the same pointer, the one createNative set up above.
		serviceManager.connectNative(getNativePointer());
		renderView.connectNative(getNativePointer());
		pluginManager.connectNative(getNativePointer());

		// When asked, loads the calibration page with true only when no file exists at the given
		// path, and false when one does.
		calibrationManager = new CalibrationManager(activity, this, new CalibrationListener() {
			@Override
			public void checkForCalibration(String calibrationFilePath) {
				calibrationManager.loadCalibrationPage(!new File(calibrationFilePath).exists());
			}
		});
		// the calibration page's OK and Close buttons
		webView.addJavascriptInterface(new Object() {
			// The annotation makes this callable from the page's JavaScript as
			// architectView.onCalibrationClosed; ok is passed straight on to the calibration
			// manager.
			@JavascriptInterface
			public void onCalibrationClosed(boolean ok) {
				calibrationManager.onCalibrationClosed(ok);
			}
		}, "architectView");
	}

	/**
	 * Resumes the render view and services first. It then starts the preview's service under its
	 * own name and, only with Geo, the sensor service. Last, it prepares the calibration file with
	 * no options.
	 */
	public void onResume() {
		renderView.onResume();
		serviceManager.resume();
		// OrientedCameraPreview needs a preview size before it can preview and tells no listener
		// when it opens, so the camera of the view's position is opened for it here.
		if (!cameraPreview.isNativeRendering()) {
			final Camera camera = cameraPreview.openSelectedCamera();
			cameraPreview.setCameraParams(camera.getParameters());
			cameraPreview.setPendingCamera(camera);
			// Called directly, so the preview and render view get the camera's parameters and the
			// video renderer opens, just as a listener-reported open would do.
			onCameraOpen(camera);
		}
		serviceManager.startService(cameraPreview.getName());
		// Only with Geo; onPause stops the sensor service whether or not it was started.
		if ((features & StartupConfiguration.Features.Geo) != 0) {
			serviceManager.startService(serviceManager.getSensorService().getName());
		}
		calibrationManager.prepareCalibrationFile(null);
	}

	/**
	 * Stops both services regardless of what onResume started, then releases a camera that was
	 * handed over but never taken.
	 */
	public void onPause() {
		renderView.onPause();
		serviceManager.pause();
		serviceManager.stopService(cameraPreview.getName());
		serviceManager.stopService(serviceManager.getSensorService().getName());
		// a camera handed over in onResume that no surface took
		if (cameraPreview.pendingCamera != null) {
			cameraPreview.pendingCamera.release();
			// Cleared so a second pause does not release the same camera again and the next
			// onResume parks a fresh one.
			cameraPreview.pendingCamera = null;
		}
	}

	/**
	 * destroyNative comes last, after the service manager, render view, platform camera and plugin
	 * manager that hold its pointer have been torn down.
	 */
	public void onDestroy() {
		serviceManager.destroy();
		renderView.onDestroy();
		platformCamera.destroy();
		pluginManager.destroyNative();
		destroyNative();
	}

	/**
	 * loads an AR world page; a relative url names an asset
	 */
	public void load(String url) throws IOException {
		// The calibration page is loaded through here too; skipping it keeps lastWorldUrl on the
		// world, so reloadLastWorld returns there after calibration.
		if (!url.equals(calibrationManager.getCalibrationPage())) {
			lastWorldUrl = url;
		}
		webView.loadUrl(Uri.parse(url).isRelative() ? "file:///android_asset/" + url : url);
	}

	/**
	 * returns to the world after the calibration
	 */
	public void reloadLastWorld() {
		// The IOException that load declares is logged with the url rather than thrown.
		try {
			load(lastWorldUrl);
		} catch (IOException e) {
			Log.e(TAG, "Could not load " + lastWorldUrl, e);
		}
	}

	public CameraPosition getCurrentCamera() {
		return currentCamera;
	}

	public void setCameraPositionSimple(CameraPosition cameraPosition) {
		currentCamera = cameraPosition;
	}

	public List<Plugin> getRegisteredPlugins() {
		return registeredPlugins;
	}

	/**
	 * Added to the local list before core registration, so the plugin is listed even when
	 * registerPluginInCore returns false.
	 */
	public boolean registerPlugin(Plugin plugin) {
		registeredPlugins.add(plugin);
		return pluginManager.registerPluginInCore(plugin);
	}

	public void registerSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		serviceManager.addSensorAccuracyListener(listener);
	}

	public void unregisterSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		serviceManager.removeSensorAccuracyListener(listener);
	}

	public void captureScreen(CaptureScreenCallback callback) {
		renderView.requestScreenCapture(callback);
	}

	@Override
	public void onCameraOpen(Camera camera) {
		// Each open passes the camera's current parameters to both the preview and the render view
		// before the renderer opens.
		final Camera.Parameters parameters = camera.getParameters();
		cameraPreview.updateCameraParameters(parameters);
		renderView.setCameraParameters(parameters);
		videoRenderer.openCamera();
	}

	@Override
	public void onCameraOpenAbort() {
		// An aborted open and a release both just close the video renderer.
		videoRenderer.closeCamera();
	}

	@Override
	public void onCameraReleased() {
		videoRenderer.closeCamera();
	}

	@Override
	public long getNativePointer() {
		return nativePtr;
	}

	@Override
	public native void createNative();

	@Override
	public native void destroyNative();

	public native void setCameraMirroring(boolean mirrored);

	public native void setDisplayMode3dInCore(boolean enabled);

	private native void setStartupConfiguration(String key, String origin, int features);
}
