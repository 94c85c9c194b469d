package com.velsavex.corephoto.gl.filter;

import com.velsavex.corephoto.gl.overlay.FrameBufferOverlay;

/**
 * Gaussian blur of a 150x150 offscreen image: the caller binds getFramebufferId() and draws into
 * it, then draw() writes the blurred image to getOutputTexture().
 */
public class Blur_Gaussian {

    private final int level;
    private FrameBufferOverlay blur;

    /**
     * level: 0..25.
     */
    public Blur_Gaussian(int level) {
        this.level = level;
    }

    public void initFramebuffer() {
        blur = new FrameBufferOverlay(level);
        blur.createFrameBuffer();
    }

    public void init() {
        blur.init();
    }

    public int getFramebufferId() {
        return blur.getFrameBufferId();
    }

    public void draw() {
        blur.draw();
    }

    public int getOutputTexture() {
        return blur.getTextureId();
    }
}
