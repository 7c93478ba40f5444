package com.evvivo.tools.services;

/**
 * A service of the platform that the service manager keeps by name and drives through the life
 * cycle.
 */
public interface PlatformService {

	public enum State {
		STARTED, STOPPED
	}

	public boolean prepare(Object options);
	/**
	 * A false is reported by the service manager as "could not start service".
	 */
	public boolean start();
	public void stop();
	public void onResume();
	public void onPause();
	public void onDestroy();
	public boolean isStarted();
	public String getName();
}
