package com.velsavex.corephoto.gl.callback;

import android.graphics.Bitmap;

import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;

/**
 * Events a GL editor surface reports to its host. Surface and overlay events arrive on the GL or
 * UI thread, so implementations post UI work themselves.
 */
public interface EditorCallback {

    void onImageReady(Bitmap bitmap);

    void onSurfaceChanged(boolean first);

    void onSurfaceCreated();

    /**
     * status: 2 started, 3 failed, 4 stopped.
     */
    void onRecordChange(int status);

    void hideBusyLayer();

    void showBusyLayer();

    void onViewReady();

    void onOverlayMove(BaseOverlay overlay);

    void onOverlaySelect(BaseOverlay overlay);

    void onOverlayRemoved(BaseOverlay overlay);
}
