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
	private Object previewTexture;
	/**
	 * Set when d() runs with no camera held and no app pause, so a pending c() reports
	 * onCameraOpenAbort instead of opening.
	 */
	private boolean openAborted = false;
	/**
	 * Marks a release done by onPause, so a later d() does not count as an aborted open.
	 */
	private boolean pausedByApp = false;

	public SurfaceCameraPreview(final ArchitectView architectView, final Context context) {
		super(architectView, context);

		a(context);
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

			// When this.i is set, its width and height replace the view size.
			if ( this.i != null ) {

				previewWidth = this.i.width;
				previewHeight = this.i.height;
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
	public void a(final int rotation) {
	}

	@Override
	public void a() throws IOException {
				
		// Does nothing if a_3 is null or d is already true, so repeated calls have no effect.
		if ((this.a_3 != null) && (!this.d)) {
			Camera.Parameters params = this.a_3.getParameters();

			l = params.getSupportedPreviewSizes();
			i = a(l, getIdealWidth(), getIdealHeight());

			params.setPreviewSize(i.width, i.height);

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

			// On a camera error the handle is released and cleared, so later checks see a_3 as
			// null.
			a_3.setErrorCallback(new Camera.ErrorCallback() {
				
				@Override
				public void onError(int error, Camera camera) {
					if (SurfaceCameraPreview.this.a_3 != null) {
						SurfaceCameraPreview.this.a_3.release();
						SurfaceCameraPreview.this.a_3 = null;
					}
				}
			});
			// Each buffer holds one NV21 frame, width*height*3/2 bytes; 640x480 needs 460800.
			a_3.addCallbackBuffer(new byte[ i.width * i.height * 3 / 2 ]);
			a_3.addCallbackBuffer(new byte[ i.width * i.height * 3 / 2 ]);
			a_3.setPreviewCallbackWithBuffer(this);
			a_3.setParameters(params);
			previewTexture = new SurfaceTexture(10);
			a_3.setPreviewTexture((SurfaceTexture) previewTexture);

			this.a_3.startPreview();

			this.d = true;
			j.setVisibility(View.INVISIBLE);
			if (cameraListener!=null) {
				cameraListener.onCameraOpen(a_3);
			}
		}
	}

	/**
	 * a_3 must be non-null, as its callers check. The callback is removed before stopping so no
	 * frame arrives at a released camera.
	 */
	public void releaseCamera() {
		this.a_3.setPreviewCallbackWithBuffer(null);
		this.a_3.stopPreview();
		this.d = false;

		this.a_3.release();
		this.a_3 = null;
		c_3 = null;
		if (cameraListener!=null) {
			cameraListener.onCameraReleased();
		}
	}

	@Override
	protected boolean e() {
		return true;
	}

	@Override
	protected int getIdealHeight() {
		return CameraUtils.useLowResolution() ? lowIdealHeight : defaultIdealHeight;
	}

	@Override
	protected int getIdealWidth() {
		return CameraUtils.useLowResolution() ? lowIdealWidth : defaultIdealWidth;
	}
	
	@Override
	public void onPause() {
		// Releases only when started and a camera is held. pausedByApp keeps a later d() from
		// flagging an abort.
		if (this.getContext() instanceof Activity && this.h == PlatformService.State.STARTED){
			if (this.a_3 != null) {
				releaseCamera();
				pausedByApp=true;
			}
		}
	}
	
	private void reattachOverlay() {
		// Puts j right above each GLSurfaceView child; with no parent, j is added on top.
		if(j.getParent() == null) {
			addView(j, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			removeView(j);
			for(int i = 0; i < getChildCount(); i++) {
				View view = getChildAt(i);
				if(view instanceof GLSurfaceView) {
					addView(j, i + 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
		}
		j.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean c() {
		// Returns true only when a_3 is null and an open is scheduled; otherwise it only marks the
		// state STARTED.
		boolean result = false;
		
		this.h = PlatformService.State.STARTED;

		if (this.a_3 == null) {
		
			pausedByApp=false;
			Context context = this.getContext();
			
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run(){
						reattachOverlay();
						if (!openAborted) {
							i();
						} else {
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
	public void d() {
		this.h = PlatformService.State.STOPPED;

		if (this.a_3 != null) {
			Log.i(m,"Stopping preview");
			releaseCamera();
		}else{
			// A stop before any open, not caused by onPause, makes the pending c() abort.
			if (pausedByApp==false){
				openAborted = true;
			}
		}
	}
}
