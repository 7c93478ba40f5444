package unnamed;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

public class CameraUtils {

	/**
	 * Turns the preview to match the display rotation and the camera's mounting; a front camera is
	 * mirrored, so its turn is compensated the other way.
	 */
	public static void setCameraDisplayOrientation(final Activity activity, final int cameraId, final Camera camera) {
		final CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		final int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		int result;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera mounted at 270 on a display at rotation 1 gives (360 - (270 + 90) %
			// 360) % 360 = 0.
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			// A back camera mounted at 90 on a display at rotation 1 gives (90 - 90 + 360) % 360 =
			// 0.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * NV21 takes 12 bits a pixel, the width * height * 3 / 2 bytes the callback buffers hold.
	 */
	public static void applyParameters(final Camera.Parameters parameters) {
		parameters.setPreviewFormat(ImageFormat.NV21);
	}

	public static boolean useLowResolution() {
		// Only a single-core device is asked to use low resolution.
		return Runtime.getRuntime().availableProcessors() == 1;
	}
}
