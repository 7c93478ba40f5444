/*
 * A GLSurfaceView that runs the native gameplay renderer on the GL thread, alongside a video
 * render listener. The constructor sets up an ES 2 context, a translucent RGBA surface with a
 * depth buffer, and GameRenderer. Lifecycle calls on the caller's thread toggle `rendering` and
 * forward to gameplay. Camera parameters set from outside only raise a dirty flag, and the next
 * drawn frame recomputes and passes the field of view. A screen capture is requested by storing a
 * callback and is fulfilled at the end of a later onDrawFrame. renderListener must be set before
 * the surface is created, because the renderer calls it without a null check.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evvivo.tools.listener.GlobalTicker;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.Utils;
import unnamed.VideoRenderer;

/**
 * GLSurfaceView as a wrapper for the Gameplay rendering
 *
 */
class Gameplay3dView extends GLSurfaceView implements RenderServiceInterface {

	public static final String TAG						= "Gameplay3dView";
	/**
	 * start and stop write this on the caller's thread, and GameRenderer reads it on the GL
	 * thread. While it is false, frames skip gameplay and listener drawing but can still serve a
	 * capture.
	 */
	public boolean						rendering	= false;

	/**
	 * These are fallback angles in degrees. The MIN/MAX pairs bound the raw camera angles that
	 * updateFieldOfView accepts as plausible.
	 */
	private static final float DEFAULT_HORIZONTAL_FOV = 54.0f;
	private static final float MIN_HORIZONTAL_FOV = 30.0f;
	private static final float MAX_HORIZONTAL_FOV = 75.0f;
	private static final float DEFAULT_VERTICAL_FOV = 42.0f;
	private static final float MIN_VERTICAL_FOV = 20.0f;
	private static final float MAX_VERTICAL_FOV = 60.0f;
	/** Camera parameters reference */
	private Camera.Parameters		cameraParameters;
	private float horizontalFov; // needed because we don't just store the raw video fov from the camera parameters
	private float verticalFov; // needed because we don't just store the raw video fov from the camera parameters
	private VideoRenderer			renderListener;
	private final GameplayInterface		gameplay;

	/**
	 * setCameraParameters sets this flag, and the next drawn frame clears it on the GL thread,
	 * recomputing the field of view once.
	 */
	private boolean					parametersDirty;
	private boolean					captureRequested	= false;
	private ArchitectView.CaptureScreenCallback		captureCallback		= null;
	/**
	 * It starts at -1, which no display rotation equals, so the first checkOrientation always
	 * forwards the rotation.
	 */
	private int						lastRotation		= -1;

	private Display					display;
	/**
	 * This method is looked up by reflection and stays null where the display class has no such
	 * method. In that case the display-mode check in onDrawFrame fails silently on every frame.
	 */
	private Method					getDisplayModeMethod;

	public Gameplay3dView(Context context) {
		this(context, null);
	}

	public Gameplay3dView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gameplay = new Gameplay(context);
		// GL setup only happens for a live context. With a finishing Activity no renderer is set,
		// so the view never draws.
		if (getContext() != null && (!(getContext() instanceof Activity) || !((Activity) getContext()).isFinishing())) {
			setEGLWindowSurfaceFactory(new SurfaceFactory());
			setEGLContextFactory(new ContextFactory());
			setEGLContextClientVersion(2);
			// This asks for 8 bits per colour and alpha channel, a 16-bit depth buffer and no
			// stencil buffer.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			setRenderer(new GameRenderer());
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			try {
				getDisplayModeMethod = display.getClass().getMethod("getDisplayMode",
						(Class[]) null);
			} catch (Exception e) {
				getDisplayModeMethod = null;
			}
		}
	}

	public void setCameraParameters(Camera.Parameters cameraParameters) {
		this.cameraParameters = cameraParameters;
		parametersDirty = true;
	}

	/**
	 * Runs on the GL thread. The raw angles are used only if both lie in range. With zoom, each
	 * angle is narrowed as 2*atan(tan(fov/2)*100/ratio), since Camera zoom ratios are scaled by
	 * 100; for example, 60° at ratio 200 gives 2*atan(0.2887) ≈ 32.2°. Otherwise horizontal falls
	 * back to 54° and vertical follows the preview aspect, so 640x480 gives 54*480/640 = 40.5°.
	 * Without a preview size, vertical is 42°.
	 */
	private void updateFieldOfView() {
		float horizontal = 0.0f;
		float vertical = 0.0f;
		float hFov = 0.0f;
		float vFov = 0.0f;
		boolean validCameraParams = false;
		try
		{
			// Both getters are called here only to see whether they throw NullPointerException. If
			// they do, the parameters are dropped and the defaults below are used.
			if ( cameraParameters != null )
			{
				cameraParameters.getHorizontalViewAngle();
				cameraParameters.getVerticalViewAngle();
			}
		}
		catch(NullPointerException e)
		{
			cameraParameters = null;
		}

		if (cameraParameters != null) {
			try {
				hFov = cameraParameters.getHorizontalViewAngle();
				vFov = cameraParameters.getVerticalViewAngle();

				if (cameraParameters.isZoomSupported()) {
					int zoomRatio = cameraParameters.getZoomRatios().get(cameraParameters.getZoom());
					horizontal = (float) Math.toDegrees(Math.atan(Math.tan(Math.toRadians(hFov) / 2.0) * 100.0 / zoomRatio) * 2.0);
					vertical = (float) Math.toDegrees(Math.atan(Math.tan(Math.toRadians(vFov) / 2.0) * 100.0 / zoomRatio) * 2.0);
				} else {
					horizontal = hFov;
					vertical = vFov;
				}

			} catch (Exception e) {
				// Some unknown exception
				horizontal = vertical = -1.0f;
				Log.d(TAG, "Error getting FoV angles");
			}

			// the range check uses the raw angles reported by the camera
			validCameraParams = horizontal != -1.0f && vertical != -1.0f && hFov >= MIN_HORIZONTAL_FOV
					&& hFov <= MAX_HORIZONTAL_FOV && vFov >= MIN_VERTICAL_FOV && vFov <= MAX_VERTICAL_FOV;
		}

		if (!validCameraParams) {
			horizontal = DEFAULT_HORIZONTAL_FOV;
			if (cameraParameters != null && cameraParameters.getPreviewSize() != null) {
				vertical = horizontal * cameraParameters.getPreviewSize().height / cameraParameters.getPreviewSize().width;
			} else {
				vertical = DEFAULT_VERTICAL_FOV;
			}
		}
		horizontalFov = horizontal;
		verticalFov = vertical;
	}

	/**
	 * sets the culling distance for {@link AR.Drawable} objects
	 *
	 * @param meters culling distance in meters
	 */
	@Override
	public void setCullingDistance(float meters) {
		gameplay.setCullingDistance(meters);
	}

	/**
	 * Gets the current culling distance.
	 *
	 * @return culling distance in meters.
	 */
	@Override
	public float getCullingDistance() {
		return gameplay.getCullingDistance();
	}

	/**
	 * sets the far clipping plane in core, used by AR.Drawables.
	 *
	 * @param meters
	 */
	public void setFarClippingPlane(float meters) {
		gameplay.setFarClippingPlane(meters);
	}

	/**
	 * destroys this view
	 */
	public void destroy() {
		// gameplay.onDestroy runs on a fresh thread, but the caller blocks in join until it ends,
		// so native teardown is finished when destroy returns. An interrupt while waiting becomes
		// a RuntimeException.
		Thread destroyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (gameplay != null) {
					gameplay.onDestroy();
				}
			}
		});

		try {
			destroyThread.start();
			if (destroyThread.isAlive())
				destroyThread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK gameplay3d view, please check life-cycle calls");
		}
	}

	@Override
	public void onResume() {
		// The GL thread resumes first, then rendering is set so the next frame draws, and then
		// native gameplay resumes.
		super.onResume();
		start();
		gameplay.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// rendering is cleared after the GL thread is paused. The native pause again runs on its
		// own thread while the caller waits, but an interrupt here is only printed, so onPause may
		// return before the native pause ends.
		stop();
		Thread pauseThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (gameplay != null) {
					gameplay.onPause();
				}
			}
		});
		pauseThread.start();
		try {
			if (pauseThread.isAlive())
				pauseThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks for display rotation changes since the last check and forwards them to the gameplay.
	 */
	public void checkOrientation() {
		// Both surface callbacks call this on the GL thread. It reads the current rotation each
		// time instead of using the cached display.
		Display disp = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = disp.getRotation();
		if (rotation != lastRotation) {
			orientationChanged(rotation);
			lastRotation = rotation;
		}
	}

	@Override
	public boolean prepare(Object options) {
		// There is nothing to prepare, so this always reports success, as start does.
		return true;
	}

	@Override
	public boolean start() {
		rendering = true;
		return true;
	}

	@Override
	public void stop() {
		rendering = false;
	}

	@Override
	public void onDestroy() {
		destroy();
	}

	@Override
	public boolean isStarted() {
		return rendering;
	}

	@Override
	public String getName() {
		return "renderservice";
	}

	@Override
	public void invalidateSurface() {
		postInvalidate();
	}

	@Override
	public void orientationChanged(int rotation) {
		gameplay.orientationChanged(rotation);
	}

	/**
	 * Must run on the GL thread with the context current. It reads the whole w by h framebuffer as
	 * RGBA bytes into an RGB_565 bitmap, which drops alpha and keeps 5, 6 and 5 bits per channel.
	 */
	private Bitmap readPixelsToBitmap(int w, int h, GL10 gl) {
		int size = w * h;
		ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
		bb.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);

		int b[] = new int[size];
		bb.asIntBuffer().get(b);

		// OpenGL rows start at the bottom, so the rows are written in reverse order
		Bitmap sb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// Offset size - w with stride -w starts at the last GL row and steps back one row per
		// bitmap row. For w=2, h=2, bitmap row 0 takes b[2..3] and row 1 takes b[0..1].
		sb.setPixels(b, size - w, -w, 0, 0, w, h);

		// swap the red and blue channels of the RGB_565 pixels
		short[] sdata = new short[size];
		ShortBuffer sbuf = ShortBuffer.wrap(sdata);
		sb.copyPixelsToBuffer(sbuf);

		for (int i = 0; i < size; ++i) {
			short argbValue = sdata[i];

			int g = argbValue & 0x7e0;
			// Green stays in bits 5 to 10 while the 5-bit fields at the two ends trade places, so
			// 0xF800 becomes 0x001F and 0x001F becomes 0xF800.
			sdata[i] = (short) (g | ((argbValue & 0x1f) << 11) | (argbValue & 0xf800) >> 11);
		}
		((Buffer) sbuf).rewind();
		sb.copyPixelsFromBuffer(sbuf);
		return sb;
	}

	/**
	 * This only records the request, and a later drawn frame fulfils it on the GL thread. A second
	 * request made before then replaces the first callback.
	 */
	public void requestScreenCapture(ArchitectView.CaptureScreenCallback callback) {
		captureCallback = callback;
		captureRequested = true;
	}

	@Override
	public void setRenderListener(VideoRenderer rl) {
		this.renderListener = rl;
	}

	/**
	 * @param nativePtr the native reference to the {@link ArchitectView} instance
	 */
	public void connectNative(long nativePtr) {
		gameplay.connectNative(nativePtr);
	}

	/**
	 * Renderer that drives the Gameplay rendering.
	 *
	 */
	class GameRenderer implements Renderer {

		/**
		 * -1 forces the first successful display-mode read to be pushed to the ArchitectView.
		 */
		private int	lastDisplayMode	= -1;

		public GameRenderer() {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (rendering) {
				try {
					// checking the current display mode (2D/3D)
					int currentDisplayMode = (Integer) getDisplayModeMethod.invoke(display, (Object[]) null);
					// A mode of 1 is passed on as 3D. Any failure, including a null method or a
					// grandparent that is not an ArchitectView, is swallowed and drawing goes on.
					if (currentDisplayMode != lastDisplayMode) {
						// display mode has changed
						lastDisplayMode = currentDisplayMode;
						// using nasty super nested _parent_ calls to the architect view
						((ArchitectView) getParent().getParent()).setDisplayMode3dInCore(currentDisplayMode == 1);
					}
				} catch (Exception e) {
					// not much intersting in the display mode
				}

				// The field of view is recomputed only after new camera parameters arrive.
				// Portrait uses the vertical angle and landscape the horizontal one, and the
				// render listener is then told the surface changed.
				if (parametersDirty && cameraParameters != null) {
					parametersDirty = false;
					updateFieldOfView();
					gameplay.setFieldOfView(Utils.isPortrait(getContext()) ? verticalFov : horizontalFov);
					renderListener.onSurfaceChanged();
				}
				// Native gameplay draws before the video listener, and then the global ticker is
				// synced.
				gameplay.onDrawFrame();
				renderListener.onDrawFrame();
                GlobalTicker.INSTANCE.syncOnNextTick();
			}

			// This is checked whether or not rendering is on. With a zero-sized view the request
			// stays pending for a later frame.
			if (captureRequested && captureCallback != null) {
				if (getWidth() > 0 && getHeight() > 0) {
					// cleared first, so the callback may request the next capture
					final ArchitectView.CaptureScreenCallback callback = captureCallback;
					captureRequested = false;
					captureCallback = null;
					callback.onScreenCaptured(readPixelsToBitmap(getWidth(), getHeight(), gl));
				}
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);

			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// The field of view is refreshed here directly when parameters exist, without waiting
			// for the dirty flag.
			if (cameraParameters != null) {
				updateFieldOfView();
				gameplay.setFieldOfView(Utils.isPortrait(getContext()) ? verticalFov : horizontalFov);
			}

			// Native gameplay learns the new size before the listener does.
			gameplay.onSurfaceChanged(width, height);
			renderListener.onSurfaceChanged();

			checkOrientation();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			Process.setThreadPriority(1);

			// The resource path points at the app's bundled assets and is given before the native
			// side sets up its surface.
			gameplay.setResourcePath("file:///android_asset");

			gameplay.onSurfaceCreated();
			renderListener.onSurfaceCreated();

			checkOrientation();
		}

	}

	/**
	 * Creates and destroys the EGL window surface, creating it with a null attribute list, so it
	 * gets default attributes.
	 */
	class SurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

		private SurfaceFactory() {
		}

		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
			int fmt[] = new int[1];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, fmt);
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, fmt);
			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}

		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
	}

	class ContextFactory implements GLSurfaceView.EGLContextFactory {
		private static final int	CONTEXT_CLIENT_VERSION	= 0x3098;

		private ContextFactory() {
		}

		// from interface
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// This asks EGL for a client version 2 context, matching
			// setEGLContextClientVersion(2). EGL_NONE at index 2 ends the list, so the remaining
			// entries are never read.
			int[] attrib_list = new int[32];
			attrib_list[31] = EGL10.EGL_NONE;
			attrib_list[0] = CONTEXT_CLIENT_VERSION;
			attrib_list[1] = 2;
			attrib_list[2] = EGL10.EGL_NONE;
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		// from interface
		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

}
