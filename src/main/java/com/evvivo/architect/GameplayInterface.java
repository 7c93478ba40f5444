/*
 * Declares what the render view calls on its native gameplay: life cycle, surface and per-frame
 * callbacks, orientation, field of view, and distance and scaling settings. ArchitectViewTest
 * swaps a recording proxy in for it.
 */
package com.evvivo.architect;

/**
 * The native gameplay that the render view draws.
 */
interface GameplayInterface {
	void onDestroy();
	void connectNative(long nativePtr);
	void onResume();
	void onPause();
	void orientationChanged(int orientation);
	void onSurfaceCreated();
	void onSurfaceChanged(int width, int height);
	void onDrawFrame();
	void setResourcePath(String resourcePath);
	void setFieldOfView(float fieldOfView);
	void setFarClippingPlane(float meters);
	void setCullingDistance(float meters);
	void KeyPressed(int code);
	float getCullingDistance();
	void setDistanceBasedScalingParameters(float minDistance, float maxDistance, float scaleLimit);
}
