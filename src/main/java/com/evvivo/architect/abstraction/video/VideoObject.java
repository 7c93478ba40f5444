package com.evvivo.architect.abstraction.video;

/**
 * A video drawable's media.
 */
public class VideoObject {
	/**
	 * Both fields are set once in the constructor and never change.
	 */
	private final long mediaId;
	private final String mediaUri;

	public VideoObject(long mediaId, String mediaUri) {
		this.mediaId = mediaId;
		this.mediaUri = mediaUri;
	}

	/**
	 * @return the media id
	 */
	public long getMediaId() {
		return mediaId;
	}

	/**
	 * @return the media uri
	 */
	public String getMediaUri() {
		return mediaUri;
	}
}
