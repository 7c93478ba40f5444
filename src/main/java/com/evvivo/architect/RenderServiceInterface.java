/*
 * A platform service that renders the scene: it forwards display rotation and culling distance,
 * takes a video render listener and can request a redraw.
 */
package com.evvivo.architect;

import com.evvivo.tools.services.PlatformService;

import unnamed.VideoRenderer;

interface RenderServiceInterface extends PlatformService {
    void orientationChanged(int rotation);
    void setRenderListener(VideoRenderer listener);
    void setCullingDistance(float meters);
    float getCullingDistance();
    void invalidateSurface();
}
