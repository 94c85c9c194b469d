/*
 * Callbacks a decoding task makes for surface creation, size changes and available frames.
 */
package com.velsavex.corevideo.recorder;

import android.graphics.SurfaceTexture;

public interface RenderListener {
    void onSizeChanged(float width, float height);
    void onSurfaceCreated();
    void onFrameAvailable(SurfaceTexture surface, long timestamp);

}
