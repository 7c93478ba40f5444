package com.evvivo.architect.plugin;

/**
 * A plugin that the app registers with the ArchitectView; it receives every camera frame.
 */
public interface Plugin {
	/**
	 * The frame's data holds width * height * 3 / 2 bytes of NV21.
	 */
	public void cameraFrameAvailable(Frame frame);
}
