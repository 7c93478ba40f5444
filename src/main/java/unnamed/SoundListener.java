/*
 * Callbacks reporting a sound's start, error, load completion and playback completion.
 */
package unnamed;

public interface SoundListener {
	public void onSoundStarted(String identifier, int SoundPtr, int loop);
	public void onSoundError(String identifier, int SoundPtr, String error);
	public void onSoundFinishedLoading(String identifier);
	public void onSoundFinishedPlaying(String identifier, int SoundPtr, int loop);
}
