/*
 * Gives a decoder a Surface to render into and hands each decoded frame to GL as an external
 * texture. The SurfaceTexture frame callback sets a flag under frameLock. updateTexImage waits on
 * that flag, clears it and then latches the frame, so a call returns only after a frame has been
 * signalled since the previous call.
 */
package com.velsavex.corevideo.export.media.recorder.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * Decoder output target: an external (OES) texture behind a SurfaceTexture and its Surface. Must
 * be created with a GL context current; the texture stays bound for the drawing that follows.
 */
public class SurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Longest single wait for a frame before updateTexImage gives up.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    /**
     * Diagnostic log shared with the caller; the texture id and any frame timeout are appended to
     * it.
     */
    private StringBuilder log;

    public SurfaceRenderer(StringBuilder log) {
        this.log = log;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // External textures take only linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        log.append(" textureId:").append(textureId);

        surfaceTexture = new SurfaceTexture(textureId);
        // The listener is set before the Surface exists, so no frame can arrive unobserved.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // May run on a thread other than the waiter's, so the flag is set and signalled under the
        // lock.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits for the decoder's next frame, then latches it into the texture.
     */
    public void updateTexImage() {
        synchronized (frameLock) {
            // The loop ties the wait to the flag, not to any wakeup.
            while (!frameAvailable) {
                try {
                    frameLock.wait(FRAME_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt visible to the decoding loop's cancellation checks.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                // A wait that ends with no frame counts as a timeout and fails the call.
                if (!frameAvailable) {
                    log.append(" frameTimeout");
                    throw new RuntimeException("Frame wait timed out");
                }
            }
            // Cleared before latching, so the next frame callback counts toward the next call.
            frameAvailable = false;
        }
        // Must run with the GL context that owns the texture current.
        surfaceTexture.updateTexImage();
    }

    public void release() {
        surface.release();
        surfaceTexture.release();
        // Deleting the texture needs the creating GL context current.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
