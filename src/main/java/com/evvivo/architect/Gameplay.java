/*
 * Java peer of a native gameplay object. Construction creates the native side, and connectNative
 * links it to a native view reference. Every rendering, lifecycle, camera-setting and input call
 * goes straight through to native code. onDestroy releases the native side, so native methods
 * should not be called after it.
 */
package com.evvivo.architect;

import android.content.Context;

import unnamed.NativeObject;

class Gameplay implements GameplayInterface, NativeObject {

	@SuppressWarnings("unused")
	private long nativePtr;
	private final Context context;


	/**
	 * The native object is created at once, so the peer can take calls right after construction.
	 */
	public Gameplay(Context context) {
		this.context = context;
		createNative();
	}

	@Override
	public void onDestroy() {
		destroyNative();
	}

	/**
	 * @param nativePtr the native reference to the {@link ArchitectView} instance
	 */
	@Override
	public void connectNative(long nativePtr) {
		setNativeArchitectView(nativePtr);
	}

	@Override
	public native void createNative();

	private native void setNativeArchitectView(long nativePtr);

	@Override
	public long getNativePointer() {
		return nativePtr;
	}

	@Override
	public native void destroyNative();

	@Override
	public native void onResume();

	@Override
	public native void onPause();

	@Override
	public native void orientationChanged(int orientation);

	@Override
	public native void onSurfaceCreated();

	@Override
	public native void onSurfaceChanged(int width, int height);

	@Override
	public native void onDrawFrame();

	@Override
	public native void setResourcePath(String resourcePath);

	@Override
	public native void setFieldOfView(float fieldOfView);

	@Override
	public native void setFarClippingPlane(float meters);

	@Override
	public native void setCullingDistance(float meters);

	@Override
	public native void KeyPressed(int code);

	private native void SetTouch(float x, float y, boolean touchState);

	@Override
	public native float getCullingDistance();

	@Override
	public native void setDistanceBasedScalingParameters(float minDistance, float maxDistance, float scaleLimit);
}
