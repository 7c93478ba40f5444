package unnamed;

/**
 * A Java object paired with native state that it creates and destroys.
 */
public interface NativeObject {
	/**
	 * Call createNative before using getNativePointer, and call destroyNative once at the end.
	 */
	public void createNative();
	public long getNativePointer();
	public void destroyNative();
}
