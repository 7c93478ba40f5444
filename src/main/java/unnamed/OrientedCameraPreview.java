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
	private int displayRotation;	
	
	public OrientedCameraPreview(ArchitectView architectView, final Context context) {
		super(architectView, context);

		a(context);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		
		if(l != null && b != null) {

			// The longer measured side goes first, so a 720x1280 portrait view asks for 1280x720.
			if (width > height) {
				this.i = a(l, width, height);
			} else {
				this.i = a(l, height, width);
			}

			b.UpdatePreviewSize(i.width, i.height);
			b.SetCoreRendering(false);
			b.SetCameraLandscape(Utils.isDisplayRotated(this.getContext()));
			b.SetCameraMirrored(g.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
		}
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void a(int rotation) {
		this.displayRotation = rotation;
		
		a();
		
		int degrees = 0;
		// Any other rotation value leaves degrees at 0, the same as ROTATION_90.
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
		
		if(b != null) {
			b.updateMatrixValues(degrees, 1.0f);
		}
	}

	@Override
	public void a() {
		// Needs a_3, a Context and this.i. A running preview is stopped first because the preview
		// size and callback buffer are replaced.
		if((this.a_3 != null) && (getContext() != null) && (this.i != null)) {
			if(d) {
				a_3.stopPreview();
				a_3.setPreviewCallbackWithBuffer(null);
			}
			
			Camera.Parameters params = updateSensorPositioning();
			CameraUtils.setCameraDisplayOrientation((Activity) getContext(), 0, a_3);
			
			l = params.getSupportedPreviewSizes();

			i = a(l, getIdealWidth(), getIdealHeight());
			
			params.setPreviewSize(i.width, i.height);

			CameraUtils.applyParameters(params);
			// One buffer of width*height*3/2 bytes; 1280x720 needs 1382400.
			a_3.addCallbackBuffer(new byte[ i.width * i.height * 3 / 2 ]);
			a_3.setPreviewCallbackWithBuffer(this);
			a_3.setParameters(params);
			
			// attach the preview surface before starting the preview
			try {
				// A failed setPreviewDisplay is only logged, and startPreview still runs.
				a_3.setPreviewDisplay(k);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			a_3.startPreview();
			d = true;
		}
	}
	
	/**
	 * Only writes the orientation and rotation keys; the caller must pass params to setParameters.
	 * Other rotation values leave params unchanged.
	 */
	public Camera.Parameters updateSensorPositioning() {
		final WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		final int rotation = windowManager.getDefaultDisplay().getRotation();

		final Camera.Parameters params = this.a_3.getParameters();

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
		// Only stops the preview when the activity is finishing; a plain pause keeps the camera
		// open.
		if ((this.getContext() instanceof Activity) && (((Activity) this.getContext()).isFinishing())) {
			if ((this.a_3 != null) && (this.h == PlatformService.State.STARTED)) {
				this.a_3.stopPreview();
			}
		}
	}
	
	@Override
	public boolean c() {
		if (this.getContext() instanceof Activity) {
			((Activity)this.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					j.setVisibility(View.VISIBLE);
					h = PlatformService.State.STARTED;
					i();
					e = false;
				}
			});
		}
		
		final WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		displayRotation = defaultDisplay.getRotation();
		a(displayRotation);

		return true;
	}
	
	@Override
	public void d() {
		h = PlatformService.State.STOPPED;
		d = false;
		if (this.getContext() instanceof Activity) {
			((Activity)this.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					j.setVisibility(View.INVISIBLE);
				}
			});
		}

		if ((this.a_3 != null)) {
			this.a_3.stopPreview();
			// The callback is removed before release so no frame is delivered after the camera is
			// gone.
			this.a_3.setPreviewCallbackWithBuffer(null);
			this.a_3.release();
			this.a_3 = null;
		}
	}
	
	@Override
	protected boolean e() {
		return false;
	}

	@Override
	protected int getIdealHeight() {
		// Ideal size is the measured size, which is 0 before the first measure pass.
		return this.getMeasuredHeight();
	}

	@Override
	protected int getIdealWidth() {
		return this.getMeasuredWidth();
	}
}
