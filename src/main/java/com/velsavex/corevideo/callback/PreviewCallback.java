/*
 * Callback contract for a camera preview: each new frame, the preview SurfaceTexture becoming
 * ready or being destroyed, and redraw requests.
 */
package com.velsavex.corevideo.callback;

import android.graphics.SurfaceTexture;

import com.velsavex.corephoto.gl.callback.EditorCallback;

public interface PreviewCallback extends EditorCallback {
    void onFrameAvailable(SurfaceTexture surfaceTexture);

    void onSurfaceReady(SurfaceTexture st);

    void onSurfaceDestroyed();

    void requestUpdate();
}
