/*
 * Stand-in for the AR engine's video renderer, which draws the camera video under the 3D scene (a
 * renderer, not rebuilt): it draws nothing.
 */
package unnamed;

public class CameraVideoRenderer implements VideoRenderer {
	@Override
	public void openCamera() {
	}

	@Override
	public void closeCamera() {
	}

	@Override
	public void startPreview() {
	}

	@Override
	public void stopPreview() {
	}

	@Override
	public void onSurfaceCreated() {
	}

	@Override
	public void onSurfaceChanged() {
	}

	@Override
	public void onDrawFrame() {
	}
}
