/*
 * Decides whether to show a calibration page in the architect view and remembers when a user
 * turned it down. prepareCalibrationFile resolves a file path, creates its folder and hands the
 * path to the external listener through a wrapping listener. loadCalibrationPage, given whether
 * calibration is needed, loads the page unless the never-show preference is set.
 * onCalibrationClosed stores never-show when OK was not clicked, then clears the running flag and
 * reloads the last world on the UI thread. The preferences object is loaded lazily, and both the
 * read path and the write path share it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.evvivo.architect.ArchitectView;

import java.io.File;
import java.io.IOException;

public class CalibrationManager {
	private SharedPreferences preferences;
	private String calibrationPath;
	private boolean calibrationRunning = false;
	private final Activity activity;
	private final ArchitectView architectView;
	private final String prefsName = "com.evvivo.architect";
	private final String showNeverKey = "com.evvivo.architect.calibration_show_never";
	private String calibrationPage = "calibration/index.html";
	private CalibrationListener listener;
	
	private CalibrationListener externalListener; 

	public CalibrationManager(final Activity activity, final ArchitectView architectView, final CalibrationListener listener) {
		// The wrapper reads externalListener at call time, so a null external listener just makes
		// the callback a no-op.
		this.listener = new CalibrationListener()
		{
			@Override
			public void checkForCalibration(String calibrationPath)
			{
				if (externalListener != null) {
					externalListener.checkForCalibration(calibrationPath);
				}
			}
		};
		this.activity = activity;
		this.architectView = architectView;
		this.externalListener = listener;
	}
	
	private boolean shouldNeverShowCalibration() {
		// Preferences are loaded on first use.
		if (preferences==null) preferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return preferences.getBoolean(showNeverKey, false);
	}

	public String getCalibrationPage() {
		return calibrationPage;
	}

	public boolean isCalibrationRunning() {
		return calibrationRunning;
	}

	public void prepareCalibrationFile(final String pathToCalibration) {
		// Skipped when architectView.lastWorldUrl equals "". A null pathToCalibration defaults to
		// Evvivo/calibration.js on external storage.
		if (!"".equals(architectView.lastWorldUrl)) {
			calibrationPath = pathToCalibration;
			if (calibrationPath == null) {
				calibrationPath = Environment.getExternalStorageDirectory()+"/Evvivo/calibration.js";
			}
			// The folder is everything before the last '/'; for example, /sdcard/A/cal.js gives
			// /sdcard/A.
			File folder = new File(calibrationPath.substring(0, calibrationPath.lastIndexOf('/')));
			if (!folder.exists()) {
				folder.mkdirs();
			}

			listener.checkForCalibration(calibrationPath);
		}
	}

	public void loadCalibrationPage(boolean calibrationNeeded) {
		if (calibrationNeeded && !shouldNeverShowCalibration()) {
			// The flag is set before loading so isCalibrationRunning reports true during the load,
			// and it is cleared again if load throws.
			calibrationRunning = true;
			try {
				architectView.load(calibrationPage);
			} catch (IOException e) {
				calibrationRunning = false;
				e.printStackTrace();
			}
		}
	}
	
	public void onCalibrationClosed(final boolean okClicked) {
		// Closing without OK persists never-show, so later loadCalibrationPage calls skip the
		// page.
		if (!okClicked) {
			setShowNever(true);
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The flag reset and the reload both run on the UI thread, after the preference
				// write has been queued.
				calibrationRunning = false;
				architectView.reloadLastWorld();

			}
		});
	}

	/**
	 * @return true if the file has been deleted, false if there was some issue and the file has not been deleted
	 */
	public boolean deleteCalibrationFile() {
		File calibration = new File(calibrationPath);
		// This uses the path stored by the last prepareCalibrationFile call.
		return calibration.delete();
	}

	public void setCalibrationPage(String calibrationPage) {
		this.calibrationPage = calibrationPage;
	}

	public void setShowNever(boolean shownever) {
		if (preferences==null) preferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (shownever) {
			// apply commits to memory at once and writes to disk asynchronously.
			preferences.edit().putBoolean(showNeverKey, true).apply();
		} else {
			preferences.edit().putBoolean(showNeverKey, false).apply();
		}
	}

}
