package unnamed;

/**
 * Video rendering callbacks tied to camera availability.
 */
public interface VideoRenderer
{
	public void openCamera();
	public void closeCamera();

	public void startPreview();
	public void stopPreview();

	public void onSurfaceCreated();
	public void onSurfaceChanged();
	public void onDrawFrame();
}
