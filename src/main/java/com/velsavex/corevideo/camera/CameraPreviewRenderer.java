/*
 * Shows a camera preview through an OpenGL SurfaceTexture and keeps touch-selectable text and
 * sticker overlays on top of it. When the GL surface is created, the class makes a texture, wraps
 * it in a SurfaceTexture and hands that to the PreviewCallback. Each new camera frame is forwarded
 * to the callback and schedules a render, and the render latches the newest image before drawing.
 * On pause the SurfaceTexture is released in a queued GL event and the callback is told the
 * surface is gone. The frame-editing calls only ask the callback for a redraw.
 */
package com.velsavex.corevideo.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velsavex.corephoto.gl.view.SurfaceViewBase;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.overlay.ReselectableOverlay;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.touch.OverlayTouchDetector;
import com.velsavex.corephoto.gl.util.GlHelper;
import com.velsavex.corevideo.callback.PreviewCallback;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.storage.MediaUtils;
import com.xcsz.module.base.log.Logger;

import java.util.List;

public class CameraPreviewRenderer extends SurfaceViewBase implements SurfaceTexture.OnFrameAvailableListener, OverlayTouchDetector.Listener<BaseOverlay> {

    /**
     * Built in onMySurfaceCreated, and released and set to null in onPause; while it is null,
     * updateSurfaceTexture skips the latch.
     */
    private SurfaceTexture surfaceTexture;

    public CameraPreviewRenderer(Context context, PreviewCallback callback, StringBuilder stringBuilder) {
        super(context, callback, stringBuilder);
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // A display that reports 0 for either dimension gets 512 for that dimension, so later size
        // work never starts from zero.
        if (screenWidth == 0)
            screenWidth = 512;
        if (screenHeight == 0)
            screenHeight = 512;
    }


    public void setFocusPoint(float x, float y) {

    }

    /**
     * updateTexImage latches the newest camera frame into the texture; onDrawFrame calls it before
     * renderContent so the draw reads that frame.
     */
    protected void updateSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null)
            surfaceTexture.updateTexImage();
    }

    public void addTextOverlay(String text) {
        if (text != null) {
            addOverlay(new TimedOverlayClip(text, ""), true);
        }
    }

    @Override
    public void addStickers(String[] paths) {
        if (paths != null)
            for (int i = 0; i < paths.length; i++) {
                // Only the last sticker in the batch gets true as the second argument, the value
                // addTextOverlay always passes; e.g. three paths give false, false, true.
                addOverlay(new TimedOverlayItem(paths[i], 0), i == paths.length - 1);
            }
    }

    /**
     * Fallback for selectOverlay when no overlay is under the touch; returning null here means a
     * touch on empty space clears the selection.
     */
    protected BaseOverlay createOverlay(OverlayTouchDetector.TouchPoint touchPoint) {
        return null;
    }

    @Override
    public BaseOverlay selectOverlay(OverlayTouchDetector.TouchPoint touchPoint) {
        BaseOverlay baseOverlay = findOverlay(overlays, touchPoint);
        // The hit overlay is moved to the front only when there is more than one, since with a
        // single overlay the order cannot change.
        if (overlays.size() > 1 && baseOverlay != null) {
            moveToFront(overlays, baseOverlay);
        }
        if (baseOverlay == null) {
            baseOverlay = createOverlay(touchPoint);
        }
        // The callback is notified only on a real change, or on every tap of a
        // ReselectableOverlay; e.g. tapping empty space while nothing is selected goes from null
        // to null and notifies nobody.
        if (baseOverlay != selectedOverlay || baseOverlay instanceof ReselectableOverlay) {
            selectedOverlay = baseOverlay;
            callback.onOverlaySelect(selectedOverlay);
            ((PreviewCallback) callback).requestUpdate();
        }
        return baseOverlay;
    }

    /**
     * The slot is ignored and only a redraw is requested; changeFrameSize and both flip methods
     * behave the same way.
     */
    public void rotateFrame(int slot) {
        ((PreviewCallback) callback).requestUpdate();
    }

    protected void renderContent() {
    }

    public void changeFrameSize(int slot) {
        ((PreviewCallback) callback).requestUpdate();
    }

    public void flipFrameVertical(int slot) {
        ((PreviewCallback) callback).requestUpdate();
    }

    public void flipFrameHorizontal(int slot) {
        ((PreviewCallback) callback).requestUpdate();
    }

    public List<TimedOverlayItem> getStickerOverlays() {
        return MediaUtils.getStickerOverlays(overlays);
    }

    public List<TimedOverlayClip> getTextOverlays() {
        return MediaUtils.getTextOverlays(overlays);
    }

    @Override
    protected void onBeforeSurfaceCreated() {
        super.onBeforeSurfaceCreated();
        // Each new surface gets a fresh texture and SurfaceTexture in onMySurfaceCreated, matching
        // the release in onPause, so nothing relies on the old EGL context surviving a pause.
        setPreserveEGLContextOnPause(false);
    }

    @Override
    protected void onMySurfaceCreated() {
        Logger.log("CmGLSV", "onMySurfaceCreated() Start");
        super.onMySurfaceCreated();
        int textureId = GlHelper.createTexture(textureTarget);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The callback receives the SurfaceTexture before the frame listener is attached, so it
        // can finish its own setup before onFrameAvailable can fire.
        surfaceTexture = new SurfaceTexture(textureId);
        ((PreviewCallback) callback).onSurfaceReady(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    protected void onDrawFrame() {
        synchronized (this) {
            updateSurfaceTexture(surfaceTexture);
            renderContent();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        ((PreviewCallback) callback).onFrameAvailable(surfaceTexture);
        // The callback is notified first, then a render is scheduled, and the new frame is latched
        // during that render.
        requestRender();
    }

    @Override
    public void onPause() {
        // The listener is removed before release so that no frame notification reaches a released
        // texture; onSurfaceDestroyed is sent even when there was no SurfaceTexture to release.
        queueEvent(() -> {
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
                surfaceTexture = null;
            }
            ((PreviewCallback) callback).onSurfaceDestroyed();
        });
        super.onPause();
    }

    @Override
    protected void onRedraw() {
        ((PreviewCallback) callback).requestUpdate();
    }

    @Override
    public void setOperation(CollageLayout... collageLayout) {
        // The layouts are ignored; the call only hides the busy layer.
        callback.hideBusyLayer();
    }
}
