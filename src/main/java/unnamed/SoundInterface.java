/*
 * Sound control contract built on Lifecycle: sounds are loaded and unloaded by identifier, while
 * playSound returns an int handle used to stop, pause and resume.
 */
package unnamed;

interface SoundInterface extends Lifecycle {
	public int loadSound(String identifier);
	public int playSound(String identifier, int loop);
	public void stopSound(int SoundPtr);
	public int getSoundDuration(String identifier);
	public void pauseSound(int SoundPtr);
	public void resumeSound(int SoundPtr);
	public void unloadSound(String identifier);
	public void preloadSound(String identifier);
}
