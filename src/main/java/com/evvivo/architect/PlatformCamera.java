/*
 * Java handle for a native camera object. The constructor creates the native side and ties it to
 * the given native view reference. Preview size, field of view, orientation, mirroring and frame
 * data are then pushed to it through native calls, and destroy releases it.
 */
package com.evvivo.architect;

import unnamed.NativeObject;

public class PlatformCamera implements NativeObject {

	@SuppressWarnings("unused")
	private long nativePtr;

	/**
	 * createNative must come first so that setArchitectView has a native object to attach to.
	 */
	public PlatformCamera(long architectViewRef) {
		createNative();
		setArchitectView(architectViewRef);
	}

	public void destroy() {
		destroyNative();
	}

	@Override
	public native void createNative();

	@Override
	public long getNativePointer() {
		return nativePtr;
	}

	public native void setSensorPositioning(boolean backSensorRotated, boolean frontSensorRotated);

	public native void SetCameraLandscape(boolean isLandscape);

	public native void SetCameraMirrored(boolean isMirrored);

	public native void SetCoreRendering(boolean enabled);

	public native void updateMatrixValues(int index, float value);

	public native void UpdateHorizontalFieldOfView(float fov);

	public native void UpdatePreviewSize(int width, int height);

	/**
	 * Passes a preview frame buffer to native code together with its length.
	 */
	public native void Update(byte[] data, int length);

	@Override
	public native void destroyNative();

	private native void setArchitectView(long architectView);
}
