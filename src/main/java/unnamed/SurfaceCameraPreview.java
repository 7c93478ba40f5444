package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.CameraPreviewBase;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class SurfaceCameraPreview extends CameraPreviewBase {
	private static int defaultIdealWidth = 640;
	private static int lowIdealWidth = 320;
	private static int defaultIdealHeight = 480;
	private static int lowIdealHeight = 240;

	private CameraListener cameraListener = null;
	private SurfaceTexture previewTexture;
	/**
	 * Set when stop() runs with no camera held and no app pause, so the next start() reports
	 * onCameraOpenAbort once instead of opening.
	 */
	private boolean openAborted = false;
	/**
	 * Marks a release done by onPause, so a later stop() does not count as an aborted open.
	 */
	private boolean pausedByApp = false;

	public SurfaceCameraPreview(final ArchitectView architectView, final Context context) {
		super(architectView, context);

		initSurfaceView(context);
		cameraListener = architectView;
	}

	/**
	 * 
	 * The layout length is always set to the maximum available screen real estate and resized depending on the preview
	 * size retrieved from the camera
	 * 
	 */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		// Example: view 1280x720 with preview 640x480 gives diffs -640 and -240. Width stays 1280
		// and height becomes 1280/640*480 = 960.
		if(changed && getChildCount() > 0) {
			int width = right - left;
			int height = bottom - top;

			if(height > width) {
				//portrait, swap width and height
				int temp = height;
				height = width;
				width = temp;
			}

			int previewWidth = width;
			int previewHeight = height;

			// When this.previewSize is set, its width and height replace the view size.
			if ( this.previewSize != null ) {

				previewWidth = this.previewSize.width;
				previewHeight = this.previewSize.height;
			}

			int widthDiff = previewWidth - width;
			int heightDiff = previewHeight - height;

			if(widthDiff >= 0 && heightDiff >= 0) {
				//preview is at least as large in both dimensions, use the preview size
				height = previewHeight;
				width = previewWidth;
			} else if(widthDiff < heightDiff) {
				//width is the dimension closer to the target, scale height accordingly 
				height = (int) (((float) width / (float) previewWidth) * previewHeight);
			} else {
				//height is the dimension closer to the target, scale width accordingly 
				width = (int) (((float) height / (float) previewHeight) * previewWidth);
			}

			for(int i = 0; i < getChildCount(); i++) {
				View view = getChildAt(i);
				// In portrait the values are swapped back, so right and bottom follow the
				// on-screen orientation.
				if (getMeasuredHeight() > getMeasuredWidth()) {
					view.layout(left, top, height, width);
				} else {
					view.layout(left, top, width, height);
				}
			}
		}
		super.onLayout(changed, left, top, right, bottom);

	}

	@Override
	public void onOrientationChanged(final int rotation) {
	}

	@Override
	public void startPreview() throws IOException {
				
		// Does nothing if camera is null or previewing is already true, so repeated calls have no
		// effect.
		if ((this.camera != null) && (!this.previewing)) {
			Camera.Parameters params = this.camera.getParameters();

			supportedPreviewSizes = params.getSupportedPreviewSizes();
			previewSize = findBestPreviewSize(supportedPreviewSizes, getIdealWidth(), getIdealHeight());

			params.setPreviewSize(previewSize.width, previewSize.height);

			// Nexus 4 gets setRecordingHint instead of a fixed frame rate. Other devices fix 30
			// fps (30000/1000) only in low-resolution mode.
			if(Build.MODEL.equalsIgnoreCase("Nexus 4")) {
				params.setRecordingHint(true);
			} else {
				if(CameraUtils.useLowResolution()) {	
					params.setPreviewFpsRange(30000, 30000);
				}
			}

			CameraUtils.applyParameters(params);

			// On a camera error the handle is released and cleared, so later checks see camera as
			// null.
			camera.setErrorCallback(new Camera.ErrorCallback() {
				
				@Override
				public void onError(int error, Camera camera) {
					if (SurfaceCameraPreview.this.camera != null) {
						SurfaceCameraPreview.this.camera.release();
						SurfaceCameraPreview.this.camera = null;
					}
				}
			});
			// Each buffer holds one NV21 frame, width*height*3/2 bytes; 640x480 needs 460800.
			camera.addCallbackBuffer(new byte[ previewSize.width * previewSize.height * 3 / 2 ]);
			camera.addCallbackBuffer(new byte[ previewSize.width * previewSize.height * 3 / 2 ]);
			camera.setPreviewCallbackWithBuffer(this);
			camera.setParameters(params);
			previewTexture = new SurfaceTexture(10);
			camera.setPreviewTexture(previewTexture);

			this.camera.startPreview();

			this.previewing = true;
			surfaceView.setVisibility(View.INVISIBLE);
			if (cameraListener!=null) {
				cameraListener.onCameraOpen(camera);
			}
		}
	}

	/**
	 * camera must be non-null, as its callers check. The callback is removed before stopping so no
	 * frame arrives at a released camera.
	 */
	public void releaseCamera() {
		this.camera.setPreviewCallbackWithBuffer(null);
		this.camera.stopPreview();
		this.previewing = false;

		this.camera.release();
		this.camera = null;
		previewTexture.release();
		pendingCamera = null;
		if (cameraListener!=null) {
			cameraListener.onCameraReleased();
		}
	}

	@Override
	public boolean isNativeRendering() {
		return true;
	}

	@Override
	public int getIdealHeight() {
		return CameraUtils.useLowResolution() ? lowIdealHeight : defaultIdealHeight;
	}

	@Override
	public int getIdealWidth() {
		return CameraUtils.useLowResolution() ? lowIdealWidth : defaultIdealWidth;
	}
	
	@Override
	public void onPause() {
		// Releases only when started and a camera is held. pausedByApp keeps a later stop() from
		// flagging an abort.
		if (this.getContext() instanceof Activity && this.serviceState == PlatformService.State.STARTED){
			if (this.camera != null) {
				releaseCamera();
				pausedByApp=true;
			}
		}
	}
	
	private void reattachOverlay() {
		// Puts surfaceView right above each GLSurfaceView child; with no parent, it is added on top.
		if(surfaceView.getParent() == null) {
			addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			removeView(surfaceView);
			for(int i = 0; i < getChildCount(); i++) {
				View view = getChildAt(i);
				if(view instanceof GLSurfaceView) {
					addView(surfaceView, i + 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
		}
		surfaceView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean start() {
		// Returns true only when camera is null and an open is scheduled; otherwise it only marks
		// the state STARTED.
		boolean result = false;
		
		this.serviceState = PlatformService.State.STARTED;

		if (this.camera == null) {
		
			pausedByApp=false;
			Context context = this.getContext();
			
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run(){
						reattachOverlay();
						if (!openAborted) {
							openCameraIfReady();
						} else {
							openAborted = false;
							if (cameraListener!=null) {
								cameraListener.onCameraOpenAbort();
							}
						}
					}
				});
			}
			
			result = true;
		}
		return result;
	}
	
	@Override
	public void stop() {
		this.serviceState = PlatformService.State.STOPPED;

		if (this.camera != null) {
			Log.i(TAG,"Stopping preview");
			releaseCamera();
		}else{
			// A stop before any open, not caused by onPause, makes the pending start() abort.
			if (pausedByApp==false){
				openAborted = true;
			}
		}
	}
}
