/*
 * A FrameLayout that owns an android.hardware.Camera preview and passes its frames on.
 * initSurfaceView creates the SurfaceView whose callbacks drive opening: surfaceCreated calls
 * openCameraIfReady, which takes a pending camera or opens the selected one and calls the
 * subclass's startPreview. setCameraParams picks previewSize from the ideal size the subclass
 * gives; updateCameraParameters and reopenCamera then push that size, rendering mode, orientation
 * and mirroring to the PlatformCamera. Each preview frame goes to the PlatformCamera and to every
 * registered plugin, and its buffer is handed back to the camera. Subclasses supply the ideal
 * size, the native-rendering flag and startPreview.
 */
package com.evvivo.architect;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.architect.ArchitectView.CameraFocusMode;
import com.evvivo.architect.StartupConfiguration.CameraPosition;
import com.evvivo.architect.plugin.Frame;
import com.evvivo.architect.plugin.FrameSize;
import com.evvivo.architect.plugin.Plugin;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.CameraService;
import unnamed.Utils;

/**
 * the base camera preview class
 */
public abstract class CameraPreviewBase extends FrameLayout implements PreviewCallback, SurfaceHolder.Callback, CameraService {

	public static final String TAG = CameraPreviewBase.class.getSimpleName();
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; openCameraIfReady only opens a camera
	 * while this is true.
	 */
	protected boolean surfaceCreated;
	public SurfaceView surfaceView;
	/**
	 * Null while no camera is open; openCameraIfReady only opens one when this is null.
	 */
	public Camera camera = null;
	public SurfaceHolder surfaceHolder;
	/**
	 * Cleared here on reopen and stop; nothing in this class sets it to true.
	 */
	public boolean previewing;
	/**
	 * Starts as STOPPED; isStarted compares it with STARTED, and stopCamera uses that to decide
	 * whether to call stop().
	 */
	public PlatformService.State serviceState = PlatformService.State.STOPPED;
	
	/**
	 * Receives preview size, field of view, rendering and mirroring settings and every frame;
	 * while null, frames are not forwarded at all.
	 */
	public PlatformCamera platformCamera;
	
	public boolean surfaceChanged;
	
	/**
	 * Chosen by setCameraParams and null until then; while null, reopenCamera and
	 * updateCameraParameters send nothing to the platform camera.
	 */
	public Size previewSize;
	public List<Size> supportedPreviewSizes;
	/**
	 * Set by reopenCamera and consumed by the next preview frame, so mirroring is brought up to
	 * date with the camera actually in use.
	 */
	private boolean mirrorPending;
	private StartupConfiguration.CameraPosition cameraPosition = StartupConfiguration.CameraPosition.BACK;
	final public ArchitectView architectView;
	/**
	 * A camera supplied from outside; getCamera prefers it over opening one, and it is cleared
	 * once taken or when the camera is reopened.
	 */
	public Camera pendingCamera;


	public CameraPreviewBase(ArchitectView architectView, Context context) {
		super(context);
		this.architectView = architectView;
	}

	/**
	 * init the surface view object
	 * @param context
	 */
	public void initSurfaceView(Context context) {
		surfaceView = new SurfaceView(context);
		// With native rendering the surface view is created but never added to the layout; its
		// holder callbacks are still registered below.
		if (!isNativeRendering()){
			addView(surfaceView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
		}

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * tells the platform camera whether the back and front camera sensors are mounted rotated
	 */
	private void updateSensorPositioning(){

		// A flag is set when any back camera reports a 270-degree mount or any front camera
		// reports 90; a back camera at 90 leaves backside false, and a device with no cameras
		// reports both false.
		final int cameracount = Camera.getNumberOfCameras();
		boolean backside = false;
		boolean front  =false;

		CameraInfo info = new CameraInfo();
		for ( int i = 0; i < cameracount; i++ ) {
			Camera.getCameraInfo( i, info );
			if ( info.facing == CameraInfo.CAMERA_FACING_BACK && info.orientation == 270 ) {
				backside = true;
			}
			else if ( info.facing == CameraInfo.CAMERA_FACING_FRONT && info.orientation == 90 ) {
				front = true;
			}
		}

		this.platformCamera.setSensorPositioning(backside, front);
	}
	
	
	/**
	 * sets the current camera parameters
	 */
	@Override
	public void setCameraParams(android.hardware.Camera.Parameters parameters) {
		// Null parameters leave the earlier previewSize and size list unchanged.
		if ( parameters != null ) {
			final int viewWidth = getIdealWidth();
			final int viewHeight = getIdealHeight();

			supportedPreviewSizes = parameters.getSupportedPreviewSizes();

			previewSize = findBestPreviewSize( supportedPreviewSizes, viewWidth, viewHeight );
		}
	}

	/**
	 * gets the ideal width for  the target camera
	 */
	public abstract int getIdealWidth();

	/**
	 * gets the ideal height for the target camera
	 */
	public abstract int getIdealHeight();

	/**
	 * sets the camera position idealy the back camera at the beginning
	 * @param cameraPosition
	 */
	public void setCameraPosition(CameraPosition cameraPosition) {
		// Choosing the current position again does nothing, so the camera is only reopened on a
		// real change.
		if ( this.cameraPosition != cameraPosition ) {
			this.cameraPosition = cameraPosition;
			architectView.setCameraPositionSimple(cameraPosition);
			reopenCamera();
		}
	}

	/**
	 * gets the current camera position
	 */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * calling method to set the proper configured platformcamera
	 * @param platformCamera
	 */
	@Override
	public void setPlatformCamera(PlatformCamera platformCamera) {
		this.platformCamera = platformCamera;
	}

	/**
	 * if enabled turns  on the repective flash
	 * @param enabled bool if enabled
	 */
	@Override
	public void setFlashEnabled(boolean enabled) {
		// The flash is only touched when the camera reports a flash mode and lists torch as
		// supported; enabled selects torch, otherwise off, and in every other case nothing
		// changes.
		if (camera != null) {
			final Parameters parameters = camera.getParameters();
			if ( parameters.getFlashMode() != null ) {
				if ( parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_TORCH) ) {
					parameters.setFlashMode( enabled ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF );
					camera.setParameters( parameters );
				}
			}
		}
	}
	
	/**
	 * sets the zoom level according to the camera
	 * @param factor
	 */
	@Override
	public void setZoomLevel(float factor) {
		if (camera != null) {
			final Parameters parameters = camera.getParameters();

			if ( parameters.isZoomSupported() ) {
				// Ratios are in hundredths, and upDiff is the larger of ratio/factor and
				// factor/ratio, so it is at least 1. With factor 2 and ratios 100, 150, 200 the
				// scores are 2, 1.33 and 1, so index 2 wins; because lastDiff starts at the
				// factor, any factor of 1 or less keeps index 0.
				final List<Integer> zoomRatios = parameters.getZoomRatios();
				int zoomIndex = 0;
				float lastDiff = factor;
				for ( int i = 0; i < zoomRatios.size(); i++ ) {
					final float zoomRatio = zoomRatios.get(i);
					final float upDiff = Math.max( (zoomRatio / factor) / 100f, factor * 100f / zoomRatio );
					if ( upDiff < lastDiff ) {
						zoomIndex = i;
						lastDiff = upDiff;
					}
				}
				parameters.setZoom(zoomIndex);
				camera.setParameters( parameters );
			}
		}
	}
		
	/**
	 * (re)open the camera
	 */
	@Override
	public void reopenCamera() {
		if (camera != null) {
			// The callback is cleared and the preview stopped before release, so no frame reaches
			// a camera that is being released.
			camera.setPreviewCallbackWithBuffer( null );
			camera.stopPreview();
			previewing = false;
			// Because the pending camera is cleared first, getCamera below always opens the
			// selected camera.
			pendingCamera = null;
			camera.release();
			try {
				camera = getCamera();
				startPreview();
			}
			catch ( Exception e ) {

				if ( camera != null ) {
					camera.release();
				}
				camera = null;
				Log.e( TAG, "Exception on setting up Camera", e );
			}
		}
		
		// This runs even when no camera was open, so the platform camera learns the size and
		// orientation, and mirroring is re-evaluated on the next frame.
		if ( previewSize != null && platformCamera != null ) {
			platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
			platformCamera.SetCoreRendering(isNativeRendering());
			platformCamera.SetCameraLandscape(Utils.isLandscape(getContext()));
			mirrorPending = true;
		}
	}

	/**
	 * gets the camera parameters
	 * @return the parameters
	 */
	@Override
	public Parameters getCameraParameter() {
		// Requires an open camera; it reads the field without checking for null.
		return camera.getParameters();
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean prepare(Object options) {
		return updateCameraParameters(options);
	}

	@Override
	public void onDestroy() {
		stopCamera();
	}

	/**
	 * starts the camera preview
	 * @throws IOException
	 */
	public abstract void startPreview() throws IOException;

	/**
	 * tells whether the preview is rendered natively
	 */
	public abstract boolean isNativeRendering();

	/**
	 * stops the camera
	 */
	@Override
	public void stopCamera() {
		// Calls stop() only when the service state is STARTED; previewing and surfaceChanged are
		// cleared either way.
		if ( isStarted() ) {
			stop();
		}

		previewing = false;
		surfaceChanged = false;
		surfaceCreated = true;
	}

	/**
	 * whether the service is started
	 */
	@Override
	public boolean isStarted() {
		return serviceState == PlatformService.State.STARTED;
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * adds the view to this layout
	 */
	@Override
	public void addViewToLayout(View view) {
		this.addView(view);
	}

	/**
	 * sets a still pending  camera
	 */
	@Override
	public void setPendingCamera(Camera cameraFromActivity) {
		// Taken by the next getCamera call, which openCameraIfReady makes once the surface exists.
		this.pendingCamera = cameraFromActivity;
	}

	/**
	 * passes the camera parameters to the platform camera
	 */
	@Override
	public boolean updateCameraParameters(Object cameraParameters) {
		// All three values are needed; otherwise the method returns false and sends nothing. The
		// argument must be android Camera Parameters, since it is cast to that type.
		if (previewSize != null && platformCamera != null && cameraParameters != null) {
			platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
			platformCamera.UpdateHorizontalFieldOfView(((Parameters) cameraParameters).getHorizontalViewAngle());
			platformCamera.SetCoreRendering(isNativeRendering());
			platformCamera.SetCameraLandscape(Utils.isLandscape(getContext()));
			// Mirroring is on only when the view's current camera is the front one.
			platformCamera.SetCameraMirrored(architectView.getCurrentCamera() == CameraPosition.FRONT);
			updateSensorPositioning();
			return true;
		}
		return false;
	}

	/**
	 * sets the current focus mode
	 */
	@Override
	public void setFocusMode(CameraFocusMode cameraFocusMode) {
		if (camera != null) {
			final Parameters parameters = camera.getParameters();
			// ONCE maps to auto focus, CONTINUOUS to continuous-video focus, and any other mode
			// falls back to auto.
			final String s = cameraFocusMode == CameraFocusMode.ONCE ? Parameters.FOCUS_MODE_AUTO : cameraFocusMode == CameraFocusMode.CONTINUOUS?Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:Parameters.FOCUS_MODE_AUTO;
			// A mode the camera does not list is ignored and the focus stays as it was.
			if ( parameters.getSupportedFocusModes().contains( s ) ) {
				try {
					parameters.setFocusMode( s );
					if ( cameraFocusMode == CameraFocusMode.ONCE ) {
						if ( parameters.getMaxNumFocusAreas() > 0 ) {
							// Null focus areas let the camera driver choose where to focus; this
							// is only set when the camera supports focus areas.
							parameters.setFocusAreas( null );
						}
						camera.setParameters(parameters);
						camera.autoFocus( new AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								Log.i( TAG, "Autofocus Ok");
							}
						} );
					}
					else {
						camera.setParameters(parameters);
						// In continuous mode, any autofocus still running from an earlier ONCE
						// request is cancelled.
						camera.cancelAutoFocus();
					}
				}
				catch ( Exception e ) {
					Log.w( TAG, "Could not set focus mode", e );
				}
			}
		}
	}

	/**
	 * finds the best preview size
	 * @param sizes
	 * @param w
	 * @param h
	 */
	public static Size findBestPreviewSize(List<Size> sizes, int w, int h) {
		// An exact match ends the search. Otherwise the size with the smallest sum of width and
		// height differences wins, and on a tie the earlier one is kept. For 1280x720, the sizes
		// 1920x1080, 1024x768 and 640x480 score 1000, 304 and 880, so 1024x768 is chosen. A null
		// or empty list gives null.
		Size optimalSize = null;
		if ( sizes != null ) {
			for (Size size : sizes) {
				if ( size.width == w && size.height == h ) {
					optimalSize = size;
					break;
				}
				else if ( optimalSize == null || ( Math.abs( size.width - w ) + Math.abs( size.height - h ) ) < ( Math.abs( optimalSize.width - w ) + Math.abs( optimalSize.height - h ) ) ) {
					optimalSize = size;
				}
			}
		}
		return optimalSize;
	}

	/**
	 * gets the current focus mode
	 */
	@Override
	public CameraFocusMode getFocusMode() {
		// Auto focus reads as ONCE and any other camera focus mode as CONTINUOUS; with no camera
		// the result is ONCE.
		return (camera!=null?(Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())?CameraFocusMode.ONCE:CameraFocusMode.CONTINUOUS):CameraFocusMode.ONCE);
	}

	/**
	 * gets the current zoom level
	 */
	@Override
	public float getZoomLevel() {
		float retVal = 1;
		if (camera!=null){
			final Parameters parameters = camera.getParameters();
			// getZoom is an index into the ratio list, and ratios are in hundredths: 150 gives
			// 1.5. A camera without zoom has no ratio list and stays at 1.
			if ( parameters.isZoomSupported() ) {
				retVal = parameters.getZoomRatios().get( parameters.getZoom() ) / 100.0f;
			}
		}
		return retVal;
	}

	/**
	 * gets the maximum zoom level
	 */
	@Override
	public float getMaxZoomLevel() {
		// The result is never below 1, even if every ratio is smaller, and is 1 without zoom.
		float retVal = 1;
		if (camera!=null && camera.getParameters().isZoomSupported()){
			for (Integer zoom : camera.getParameters().getZoomRatios()) {
				if ((zoom / 100.0f) > retVal) {
					retVal = zoom / 100.0f;
				}
			}
		}
		return retVal;
	}

	/**
	 * gets the available camera focus modes
	 */
	@Override
	public String[] getAvailableCameraFocusModes() {
		// At most two names, ONCE before CONTINUOUS; without a camera the array is empty.
		final List<String> retVal = new ArrayList<String>(2);
		if (camera!=null){
			final Parameters parameters = camera.getParameters();
			if ( parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO) ) {
				retVal.add(CameraFocusMode.ONCE.name());
			}
			if ( parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
				retVal.add(CameraFocusMode.CONTINUOUS.name());
			}
		}
		return retVal.toArray(new String[retVal.size()]);
	}

	/**
	 * gets the available camera positions
	 */
	@Override
	public String[] getAvailableCameraPositions() {
		// Adds one entry per camera in index order, so a device with two back cameras lists BACK
		// twice.
		final List<String> retVal = new ArrayList<String>(2);
		final int nCameras = Camera.getNumberOfCameras();
		final android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		for ( int i = 0; i < nCameras; i++ ) {
			Camera.getCameraInfo( i, cameraInfo );
			if ( cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK ) {
				retVal.add(StartupConfiguration.CameraPosition.BACK.name());
			}
			if ( cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT ) {
				retVal.add( StartupConfiguration.CameraPosition.FRONT.name() );
			}
		}
		return retVal.toArray(new String[retVal.size()]);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// An existing camera is attached to the new surface first; an IOException is only logged,
		// and opening is still attempted below.
		this.surfaceHolder = holder;

		try {
			if ( camera != null ) {
				camera.setPreviewDisplay( this.surfaceHolder );
			}
		}
		catch ( IOException e1 ) {
			Log.e( TAG, "can't start preview display", e1 );
			e1.printStackTrace();
		}

		surfaceCreated = true;
		openCameraIfReady();
	}



	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared; the camera stays open and is not released here.
		surfaceCreated = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only records that a change happened; the new format and size are not used.
		surfaceChanged = true;
	}

	/**
	 * gets the pending camera or opens the selected one
	 */
	protected Camera getCamera() {
		// A camera handed in through setPendingCamera wins; otherwise one is opened by position.
		return pendingCamera != null ? pendingCamera : openSelectedCamera();
	}

	/**
	 * opens the camera once the surface exists and no camera is open yet
	 */
	@Override
	public void openCameraIfReady() {
		if ( surfaceCreated && camera == null ) {

			try {
				camera = getCamera();
				// Cleared right after it is taken, so the same pending camera is not handed out
				// twice.
				pendingCamera = null;


				// With native rendering no preview display is attached; the frames arrive through
				// the preview callback instead.
				if(!isNativeRendering()) {
					camera.setPreviewDisplay( surfaceHolder );
				}

				startPreview();
			}
			catch (Exception e) {

				if ( camera != null ) {
					camera.release();
				}
				camera = null;
				Log.e( TAG, "Exception on setting up Camera", e );
			}
		}
	}



	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Without a platform camera, frames are neither processed nor passed to plugins, but the
		// buffer is still returned below.
		if (platformCamera != null) {
			if ( mirrorPending ){
				platformCamera.SetCameraMirrored(this.architectView.getCurrentCamera() == CameraPosition.FRONT);
				architectView.setCameraMirroring(architectView.getCurrentCamera() == CameraPosition.FRONT);
				mirrorPending = false;
			}
			platformCamera.Update(data, data.length);
			// pass camera frame to registered plugins
			for (Plugin plugin : architectView.getRegisteredPlugins()) {
				// Each plugin gets its own Frame that wraps the same data array, sized by the
				// current previewSize.
				plugin.cameraFrameAvailable(new Frame(data, new FrameSize(previewSize.width, previewSize.height)));
			}
		}
       	// The buffer is handed back so the camera can fill it again; with buffered callbacks,
       	// delivery stops once no buffers are left.
       	this.camera.addCallbackBuffer(data);
	}

	/**
	 * open the camera
	 */
	Camera openSelectedCamera() {

		// DEFAULT, or a device with at most one camera, uses index 0. Otherwise the first camera
		// facing the wanted way is used, and index 0 if none does. The facing of the chosen camera
		// is then reported to the view, so asking for FRONT on a device with only back cameras
		// ends as BACK. Camera.open can throw; both callers catch that.
		final StartupConfiguration.CameraPosition useCamera = architectView.getCurrentCamera();
		final int numberOfCameras = Camera.getNumberOfCameras();
		int cameraIndex = 0;

		// check, which camera shall be used
		if ( useCamera != StartupConfiguration.CameraPosition.DEFAULT && numberOfCameras > 1 ) {

			int cameraId = useCamera == CameraPosition.BACK ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;

			// determine the camera index of the back or front camera
			final android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
			for ( int ci = 0; ci < numberOfCameras; ci++ ) {
				Camera.getCameraInfo( ci, cameraInfo );
				if ( cameraInfo.facing == cameraId ) {
					cameraIndex = ci;
					break;
				}
			}
		}

		final android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo( cameraIndex, cameraInfo );
		if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
			architectView.setCameraPositionSimple(CameraPosition.FRONT);
		}
		else {
			architectView.setCameraPositionSimple(CameraPosition.BACK);
		}

		return Camera.open(cameraIndex);
	}
}
