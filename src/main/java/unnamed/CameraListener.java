/*
 * Notifies listeners when a camera opens, when opening is aborted, or when the camera is released.
 */
package unnamed;

import android.hardware.Camera;

public interface CameraListener {
	public void onCameraOpen(Camera camera);
	public void onCameraOpenAbort();
	public void onCameraReleased();
}
