/*
 * Declares what callers use on a camera preview on top of the service life cycle and rotation
 * changes: camera parameters and the platform camera, flash, zoom and focus, reopening and
 * stopping, its view and the layout a child view joins, and taking over a camera opened elsewhere.
 */
package unnamed;

import android.hardware.Camera;
import android.view.View;

import com.evvivo.architect.ArchitectView.CameraFocusMode;
import com.evvivo.architect.PlatformCamera;

/**
 * The camera preview as the platform service named "camera".
 */
public interface CameraService extends CustomService {
	public void setCameraParams(Camera.Parameters parameters);
	public void setPlatformCamera(PlatformCamera platformCamera);
	public void setFlashEnabled(boolean enabled);
	public void setZoomLevel(float factor);
	public void reopenCamera();
	public Camera.Parameters getCameraParameter();
	public void stopCamera();
	public View getView();
	public void addViewToLayout(View view);
	/**
	 * ArchitectView.onResume hands its newly opened camera over here, before the preview surface
	 * exists.
	 */
	public void setPendingCamera(Camera cameraFromActivity);
	public boolean updateCameraParameters(Object cameraParameters);
	public void setFocusMode(CameraFocusMode cameraFocusMode);
	public CameraFocusMode getFocusMode();
	public float getZoomLevel();
	public float getMaxZoomLevel();
	public String[] getAvailableCameraFocusModes();
	public String[] getAvailableCameraPositions();
	public void openCameraIfReady();
}
