/*
 * Callback that receives the path of a calibration file to check.
 */
package unnamed;

public interface CalibrationListener {
	public void checkForCalibration(String calibrationFilePath);
}
