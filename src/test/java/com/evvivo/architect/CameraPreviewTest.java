/*
 * Tests drive the AR view's camera preview under Robolectric, with two shadow cameras, a real
 * activity and an ArchitectView built by create. Each test then steps the view through onResume,
 * surface creation and onPause, and checks which camera is open, previewing or released. A proxy
 * records the name of each VideoRenderer call in renderer, and a registered plugin collects
 * delivered frames in frames, so the assertions read both lists after each step. Which camera is
 * open is told by comparing getParameters() with the objects captured in cameras. With Tracking2D
 * the preview opens its camera at surface creation; with 0 or Geo it opens a pending camera at
 * resume and shows it once the surface exists.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.evvivo.architect.ArchitectView.CameraFocusMode;
import com.evvivo.architect.StartupConfiguration.CameraPosition;
import com.evvivo.architect.StartupConfiguration.Features;
import com.evvivo.architect.plugin.Frame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import unnamed.VideoRenderer;

/**
 * The camera service: the previews as the AR view creates and drives them, on ShadowCamera cameras
 * (0 faces back, 1 faces front, both mounted at 90 degrees). A ShadowCamera keeps one Parameters
 * object per camera id, so it tells which camera is open.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

	private Activity activity;
	private ArchitectView view;
	/** what the AR view's video renderer is told: the listener's open and release notices */
	private final List<String> renderer = new ArrayList<String>();
	/**
	 * Filled by the plugin registered in create; deliverFrame expects exactly one entry, so a test
	 * delivers one frame at most.
	 */
	private final List<Frame> frames = new ArrayList<Frame>();
	/**
	 * Kept after registration so the rotation test can restore the mounting that the shadow
	 * overwrites.
	 */
	private final CameraInfo[] infos = new CameraInfo[2];
	/**
	 * The Parameters object the shadow holds for each id, captured before the view opens anything,
	 * so later tests compare by identity.
	 */
	private final Camera.Parameters[] cameras = new Camera.Parameters[2];

	/**
	 * Clears any shadow cameras left from an earlier test so exactly two exist, then builds and
	 * creates the view but does not resume it, so no preview camera is open on return.
	 */
	private CameraPreviewBase create(int features, CameraPosition position) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < 2; id++) {
			infos[id] = new CameraInfo();
			infos[id].facing = id == 0 ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;
			infos[id].orientation = 90;
			ShadowCamera.addCameraInfo(id, infos[id]);
			// a real camera reports its view angle; ShadowCamera's default parameters lack it
			cameras[id] = Camera.open(id).getParameters();
			cameras[id].set("horizontal-view-angle", "60");
		}
		// setup() takes the activity through create, start and resume, so the view gets a live
		// window and display.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ArchitectView(activity);
		// The features and position passed here pick which preview the view builds and which
		// camera it starts with.
		view.onCreate(new StartupConfiguration("key", features, position));
		// Swapped in after onCreate and before any resume, so every later renderer call lands in
		// the proxy, which appends the method name and returns null.
		view.videoRenderer = (VideoRenderer) Proxy.newProxyInstance(VideoRenderer.class.getClassLoader(),
			new Class<?>[] {VideoRenderer.class}, (proxy, method, args) -> {
				renderer.add(method.getName());
				return null;
			});
		view.registerPlugin(frame -> frames.add(frame));
		return view.cameraPreview;
	}

	/** the system creates the preview's surface */
	private void createSurface(CameraPreviewBase preview) {
		// The fake holder stands in for the system surface and keeps the callbacks the preview
		// registered.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview.surfaceView).getFakeSurfaceHolder();
		// Iterates over a copy so a callback that adds or removes callbacks cannot break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * The full lifecycle up to a live camera: create, resume, then the surface that opens or shows
	 * the camera.
	 */
	private CameraPreviewBase open(int features, CameraPosition position) {
		CameraPreviewBase preview = create(features, position);
		view.onResume();
		createSurface(preview);
		return preview;
	}

	/** a frame in the first queued buffer reaches the plugin at the preview size and goes back */
	private void deliverFrame(Camera camera, int buffers) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The surface preview queues two buffers and the oriented preview one, as the callers
		// pass.
		List<byte[]> queued = shadowOf(camera).getAddedCallbackBuffers();
		assertEquals(buffers, queued.size());
		byte[] data = queued.get(0);
		// One and a half bytes per pixel; for a 640x480 preview that is 640*480*3/2 = 460800
		// bytes.
		assertEquals(size.width * size.height * 3 / 2, data.length);
		shadowOf(camera).invokePreviewCallback(data);
		assertEquals(1, frames.size());
		// The plugin gets the camera's own array, not a copy.
		assertSame(data, frames.get(0).getData());
		assertEquals(size.width + "x" + size.height, frames.get(0).getSize().getWidth() + "x" + frames.get(0).getSize().getHeight());
		// After delivery the same buffer is queued again at the end, at index buffers, so it went
		// back to the camera.
		assertSame(data, shadowOf(camera).getAddedCallbackBuffers().get(buffers));
	}

	@Test
	public void surfacePreviewOpensTheCameraFacingTheViewsPosition() {
		CameraPreviewBase preview = create(Features.Tracking2D, CameraPosition.FRONT);
		// The surface view is attached only on resume, not at creation.
		assertNull(preview.surfaceView.getParent());
		view.onResume();
		assertSame(preview, preview.surfaceView.getParent());
		createSurface(preview);
		Camera camera = preview.camera;
		// FRONT picked camera 1, whose Parameters object is the second one captured.
		assertSame(cameras[1], camera.getParameters());
		assertEquals(CameraPosition.FRONT, view.getCurrentCamera());
		assertTrue(shadowOf(camera).isPreviewing());
		// This preview starts without any preview display on the camera.
		assertNull(shadowOf(camera).getPreviewDisplay());
		assertEquals("[openCamera]", renderer.toString());
		deliverFrame(camera, 2);

		// Stopping the service directly releases the camera and tells the renderer once.
		view.serviceManager.stopService(preview.getName());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview.camera);
		assertEquals("[openCamera, closeCamera]", renderer.toString());
	}

	@Test
	public void orientedPreviewShowsThePendingCameraOnItsSurface() {
		CameraPreviewBase preview = create(0, CameraPosition.DEFAULT);
		view.onResume();
		// The oriented preview opens its camera at resume and holds it as pending until the
		// surface exists.
		Camera camera = preview.pendingCamera;
		createSurface(preview);
		assertSame(camera, preview.camera);
		assertNull(preview.pendingCamera);
		assertSame(preview.surfaceHolder, shadowOf(camera).getPreviewDisplay());
		// A mounting of 90 with display rotation 0 gives a display orientation of 90.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		deliverFrame(camera, 1);

		// Pausing an activity that is not finishing releases the camera.
		view.onPause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview.camera);

		// a pause of a finishing activity only stops the preview
		view.onResume();
		// The surface outlives the pause, so resume opens straight into camera without a pending
		// step.
		camera = preview.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		activity.finish();
		view.onPause();
		assertFalse(shadowOf(camera).isPreviewing());
		assertFalse(shadowOf(camera).isReleased());
	}

	@Test
	public void orientedPreviewOpensThePositionsCameraAndAPauseBeforeTheSurfaceReleasesIt() {
		CameraPreviewBase preview = create(Features.Geo, CameraPosition.FRONT);
		view.onResume();
		// Camera 1, opened at resume before any surface.
		Camera camera = preview.pendingCamera;
		assertSame(cameras[1], camera.getParameters());
		// A pause while the camera is still pending releases it and clears pendingCamera.
		view.onPause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview.pendingCamera);

		view.onResume();
		createSurface(preview);
		assertSame(cameras[1], preview.camera.getParameters());
		assertEquals(CameraPosition.FRONT, view.getCurrentCamera());
		assertTrue(shadowOf(preview.camera).isPreviewing());
	}

	@Test
	public void controlsWorkOnTheOpenCamera() {
		CameraPreviewBase preview = open(Features.Tracking2D, CameraPosition.DEFAULT);
		Camera camera = preview.camera;
		assertSame(cameras[0], camera.getParameters());
		// Set on the very object the open camera returns, so the preview's next read sees these
		// capabilities.
		cameras[0].set("flash-mode-values", "off,torch");
		cameras[0].set("focus-mode-values", "auto,continuous-video");
		cameras[0].set("zoom-supported", "true");
		cameras[0].set("zoom-ratios", "100,150,200,400");

		preview.setFlashEnabled(true);
		assertEquals("torch", camera.getParameters().getFlashMode());
		preview.setFlashEnabled(false);
		assertEquals("off", camera.getParameters().getFlashMode());
		// Ratios 100,150,200,400 give levels 1, 1.5, 2 and 4; level 2 is ratio 200 at index 2, so
		// the camera's zoom index is 2.
		preview.setZoomLevel(2);
		assertEquals(2, camera.getParameters().getZoom());
		assertEquals(2f, preview.getZoomLevel(), 0);
		// The largest ratio, 400, divided by 100.
		assertEquals(4f, preview.getMaxZoomLevel(), 0);
		preview.setFocusMode(CameraFocusMode.ONCE);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		assertEquals(CameraFocusMode.ONCE, preview.getFocusMode());
		// Switching to continuous focus cancels the pending one-shot autofocus request.
		preview.setFocusMode(CameraFocusMode.CONTINUOUS);
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		assertEquals(CameraFocusMode.CONTINUOUS, preview.getFocusMode());
		assertEquals("[ONCE, CONTINUOUS]", Arrays.toString(preview.getAvailableCameraFocusModes()));
		assertEquals("[BACK, FRONT]", Arrays.toString(preview.getAvailableCameraPositions()));

		// A new position releases the old camera and, with the surface in place, opens and
		// previews the new one at once.
		preview.setCameraPosition(CameraPosition.FRONT);
		assertTrue(shadowOf(camera).isReleased());
		camera = preview.camera;
		assertSame(cameras[1], camera.getParameters());
		assertEquals(CameraPosition.FRONT, view.getCurrentCamera());
		assertTrue(shadowOf(camera).isPreviewing());
		// Asking for the current position again keeps the same camera.
		preview.setCameraPosition(CameraPosition.FRONT);
		assertSame(camera, preview.camera);
	}

	@Test
	public void surfacePreviewAbortsAStopBeforeOpenButNotAStopAfterPause() {
		// Resume, pause and resume with no surface: the stop comes before any open, so the
		// renderer hears only one closeCamera and no open.
		create(Features.Tracking2D, CameraPosition.BACK);
		view.onResume();
		view.onPause();
		view.onResume();
		assertEquals("[closeCamera]", renderer.toString());
		// the abort is told once: after a pause the next start opens again
		createSurface(view.cameraPreview);
		view.onPause();
		view.onResume();
		assertEquals("[closeCamera, openCamera, closeCamera, openCamera]", renderer.toString());

		renderer.clear();
		CameraPreviewBase preview = open(Features.Tracking2D, CameraPosition.BACK);
		Camera camera = preview.camera;
		// A service-manager pause releases the camera; the stop that follows is not aborted, so
		// the next resume opens again.
		view.serviceManager.pause();
		assertTrue(shadowOf(camera).isReleased());
		view.serviceManager.stopService(preview.getName());
		view.onResume();
		assertEquals("[openCamera, closeCamera, openCamera]", renderer.toString());
		assertTrue(shadowOf(preview.camera).isPreviewing());
	}

	@Test
	public void zoomTakesTheRatioNearestByFactor() {
		CameraPreviewBase preview = open(Features.Tracking2D, CameraPosition.BACK);
		cameras[0].set("zoom-supported", "true");
		cameras[0].set("zoom-ratios", "100,200,400");
		// With ratios 100,200,400 the pick compares ratios: for 1.45, 2/1.45 ≈ 1.38 beats 1.45/1,
		// so 200 wins; for 1.4, 1.4/1 beats 2/1.4 ≈ 1.43, so 100 wins; 0.5 and 9 clamp to 100 and
		// 400.
		float[] factors = {1.45f, 1.4f, 0.5f, 9};
		int[] ratios = {200, 100, 100, 400};
		for (int i = 0; i < factors.length; i++) {
			preview.setZoomLevel(factors[i]);
			assertEquals(ratios[i] / 100f, preview.getZoomLevel(), 0);
		}
	}

	@Test
	public void torchAndZoomNeedTheirSupport() {
		CameraPreviewBase preview = open(Features.Tracking2D, CameraPosition.BACK);
		// The shadow's default parameters list no zoom support, so both level and maximum stay at
		// 1.
		assertEquals(1f, preview.getZoomLevel(), 0);
		assertEquals(1f, preview.getMaxZoomLevel(), 0);
		preview.setFlashEnabled(true);
		// No torch mode is listed, so the flash mode keeps its default either way.
		assertEquals("auto", preview.camera.getParameters().getFlashMode());
		preview.setFlashEnabled(false);
		assertEquals("auto", preview.camera.getParameters().getFlashMode());
	}

	@Test
	public void findBestPreviewSizeTakesExactThenLeastSummedDifferenceThenFirst() {
		Camera camera = Camera.open(0);
		Camera.Size wide = camera.new Size(1440, 660);
		Camera.Size hd = camera.new Size(1280, 720);
		Camera.Size tall = camera.new Size(1280, 768);
		// A second 1280x720 follows hd, so ties must go to the earlier entry.
		List<Camera.Size> sizes = Arrays.asList(tall, wide, hd, camera.new Size(1280, 720));
		assertSame(hd, CameraPreviewBase.findBestPreviewSize(sizes, 1280, 720));
		// For 1380x720 the summed differences are tall 148, wide 120 and 100 for each 1280x720; hd
		// is the first at 100.
		assertSame(hd, CameraPreviewBase.findBestPreviewSize(sizes, 1380, 720));
		// For 1280x744 both tall and hd differ by 24; tall comes first, so it wins.
		assertSame(tall, CameraPreviewBase.findBestPreviewSize(sizes, 1280, 744));
		assertNull(CameraPreviewBase.findBestPreviewSize(new ArrayList<Camera.Size>(), 1280, 720));
	}

	@Test
	public void orientedPreviewFollowsTheDisplayRotation() {
		CameraPreviewBase preview = open(0, CameraPosition.BACK);
		final List<Integer> degrees = new ArrayList<Integer>();
		// Records the index argument of each updateMatrixValues call, one per rotation step.
		preview.setPlatformCamera(new PlatformCamera(0) {
			@Override
			public void updateMatrixValues(int index, float value) {
				degrees.add(index);
			}
		});
		// Each entry is the orientation and rotation parameters, the recorded index and the
		// display orientation, for display rotations 0 to 3.
		String[] expected = {"portrait 90 90 90", "landscape 0 0 0", "portrait 270 -90 270", "landscape 180 180 180"};
		for (int rotation = 0; rotation < 4; rotation++) {
			// ShadowCamera.setDisplayOrientation overwrites the camera's mounting; put it back
			infos[0].orientation = 90;
			// The display rotation and the onOrientationChanged argument are set to the same
			// value, so the preview reads a consistent state.
			shadowOf(((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(rotation);
			preview.onOrientationChanged(rotation);
			Camera.Parameters parameters = preview.camera.getParameters();
			assertEquals(expected[rotation], parameters.get("orientation") + " " + parameters.get("rotation") + " "
				+ degrees.get(rotation) + " " + shadowOf(preview.camera).getDisplayOrientation());
		}
	}
}
