/*
 * Camera preview that draws frames through a surface holder and passes sizes and orientation to
 * platformCamera instead of rendering natively. start makes the surface visible and opens the
 * camera on the UI thread, then reads the display rotation and feeds it to onOrientationChanged.
 * onOrientationChanged restarts the preview and pushes a rotation angle to platformCamera.
 * startPreview rebuilds the camera parameters for the current rotation, sizes a callback buffer
 * and attaches the surface holder. stop hides the surface and releases the camera. onMeasure picks
 * a preview size from the measured view, and getIdealWidth and getIdealHeight also report that
 * measured size.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.CameraPreviewBase;
import com.evvivo.architect.StartupConfiguration;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class OrientedCameraPreview extends CameraPreviewBase {
	/**
	 * Holds the last rotation passed to onOrientationChanged, a Surface.ROTATION_* value.
	 */
	private int displayRotation;	
	
	public OrientedCameraPreview(ArchitectView architectView, final Context context) {
		super(architectView, context);

		initSurfaceView(context);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		
		if(supportedPreviewSizes != null && platformCamera != null) {

			// The longer side is always passed first, so portrait views are matched like landscape
			// ones; for example, a 1080x1920 view is passed as 1920, 1080.
			if (width > height) {
				this.previewSize = findBestPreviewSize(supportedPreviewSizes, width, height);
			} else {
				this.previewSize = findBestPreviewSize(supportedPreviewSizes, height, width);
			}

			platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
			platformCamera.SetCoreRendering(false);
			platformCamera.SetCameraLandscape(Utils.isDisplayRotated(this.getContext()));
			// Mirroring is turned on only when the current camera is the front camera.
			platformCamera.SetCameraMirrored(architectView.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
		}
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void onOrientationChanged(int rotation) {
		this.displayRotation = rotation;
		
		// Restarting the preview re-applies the rotation-dependent camera parameters from
		// updateSensorPositioning.
		startPreview();
		
		// Maps the display rotation to the angle passed to updateMatrixValues; for example,
		// ROTATION_0 gives 90 and ROTATION_270 gives 180, and any other value keeps 0.
		int degrees = 0;
		switch (displayRotation) {
	        case Surface.ROTATION_0: 
	        	degrees = 90; 
	        	break;
	        case Surface.ROTATION_90: 
	        	degrees = 0; 
	        	break;
	        case Surface.ROTATION_180: 
	        	degrees = -90; 
	        	break;
	        case Surface.ROTATION_270: 
	        	degrees = 180; 
	        	break;
		}
		
		if(platformCamera != null) {
			platformCamera.updateMatrixValues(degrees, 1.0f);
		}
	}

	@Override
	public void startPreview() {
		// Needs camera, a Context and this.previewSize. A running preview is stopped first because the
		// preview size and callback buffer are replaced.
		if((this.camera != null) && (getContext() != null) && (this.previewSize != null)) {
			if(previewing) {
				camera.stopPreview();
				camera.setPreviewCallbackWithBuffer(null);
			}
			
			Camera.Parameters params = updateSensorPositioning();
			// Display orientation is set for camera id 0, whichever camera is current.
			CameraUtils.setCameraDisplayOrientation((Activity) getContext(), 0, camera);
			
			supportedPreviewSizes = params.getSupportedPreviewSizes();

			// The target size here is the measured view size, taken from getIdealWidth and
			// getIdealHeight.
			previewSize = findBestPreviewSize(supportedPreviewSizes, getIdealWidth(), getIdealHeight());
			
			params.setPreviewSize(previewSize.width, previewSize.height);

			CameraUtils.applyParameters(params);
			// One frame of a 12-bit-per-pixel YUV preview: width*height luma bytes plus half as
			// many chroma bytes; for example, 640x480 needs 460800 bytes.
			camera.addCallbackBuffer(new byte[ previewSize.width * previewSize.height * 3 / 2 ]);
			camera.setPreviewCallbackWithBuffer(this);
			camera.setParameters(params);
			
			// attach the preview surface before starting the preview
			try {
				// A failed setPreviewDisplay is logged and leaves the preview stopped.
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
				previewing = false;
				return;
			}
			
			camera.startPreview();
			previewing = true;
		}
	}
	
	public Camera.Parameters updateSensorPositioning() {
		final WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		final int rotation = windowManager.getDefaultDisplay().getRotation();

		final Camera.Parameters params = this.camera.getParameters();

		// Only writes orientation and rotation values into params; the caller must still pass them
		// to setParameters.
		switch(rotation) {
			case Surface.ROTATION_0:{
				params.set("orientation", "portrait");
				params.set("rotation", 90);
				break;
			}
			case Surface.ROTATION_90:{
				params.set("orientation", "landscape");
				params.set("rotation", 0);
				break;
			}
			case Surface.ROTATION_180: {
				params.set("orientation", "portrait");
				params.set("rotation", 270);
				break;
			}
			case Surface.ROTATION_270: {
				params.set("orientation", "landscape");
				params.set("rotation", 180);
				break;
			}
		}
		return params;
	}

	@Override
	public void onPause() {
		// The preview is stopped only when the activity is finishing and the service is started;
		// an ordinary pause leaves it running.
		if ((this.getContext() instanceof Activity) && (((Activity) this.getContext()).isFinishing())) {
			if ((this.camera != null) && (this.serviceState == PlatformService.State.STARTED)) {
				this.camera.stopPreview();
			}
		}
	}
	
	@Override
	public boolean start() {
		if (this.getContext() instanceof Activity) {
			((Activity)this.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					surfaceView.setVisibility(View.VISIBLE);
					serviceState = PlatformService.State.STARTED;
					openCameraIfReady();
					surfaceChanged = false;
				}
			});
		}
		
		final WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		displayRotation = defaultDisplay.getRotation();
		// If the posted runnable has not run yet, camera may still be null, and startPreview then
		// does nothing while the angle is still updated.
		onOrientationChanged(displayRotation);

		return true;
	}
	
	@Override
	public void stop() {
		// The state and the previewing flag are reset before the camera is released.
		serviceState = PlatformService.State.STOPPED;
		previewing = false;
		if (this.getContext() instanceof Activity) {
			((Activity)this.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					surfaceView.setVisibility(View.INVISIBLE);
				}
			});
		}

		if ((this.camera != null)) {
			this.camera.stopPreview();
			// The frame callback is detached before release so no further frames reach this view.
			this.camera.setPreviewCallbackWithBuffer(null);
			this.camera.release();
			this.camera = null;
		}
	}
	
	@Override
	public boolean isNativeRendering() {
		return false;
	}

	@Override
	public int getIdealHeight() {
		return this.getMeasuredHeight();
	}

	@Override
	public int getIdealWidth() {
		return this.getMeasuredWidth();
	}
}
