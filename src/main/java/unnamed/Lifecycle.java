package unnamed;

/**
 * Callbacks to manage sound and video objects alongside Android's life cycle.
 */
public interface Lifecycle {

	public void pause();

	public void resume();

	public void destroy();
}
