package unnamed;

/**
 * Media control callbacks addressed by media id, in addition to the life cycle callbacks.
 */
interface MediaLifecycle extends Lifecycle {
	/**
	 * Apart from the inherited lifecycle calls, each call targets one media item by mediaId.
	 */
	public void seekTo(long mediaId);
	public void setVolume(long mediaId, int volume);
	public void setDataSource(long mediaId, String dataSource);
	public void play(long mediaId);
	public void pause(long mediaId);
	public void stop(long mediaId);
}
