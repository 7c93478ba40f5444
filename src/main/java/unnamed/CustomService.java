package unnamed;

import com.evvivo.tools.services.PlatformService;

/**
 * A platform service that also follows the display rotation.
 */
public interface CustomService extends PlatformService {
	/**
	 * @param rotation a Surface.ROTATION_* value
	 */
	public void onOrientationChanged(int rotation);
}
