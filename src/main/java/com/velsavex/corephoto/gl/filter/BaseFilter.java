package com.velsavex.corephoto.gl.filter;

import android.graphics.RectF;

import com.velsavex.corephoto.gl.overlay.TextureOverlay;

/**
 * Draws a texture, or a solid background colour, over the whole viewport.
 */
public class BaseFilter extends TextureOverlay {

    public void setTextureId(int textureId) {
        setInputTexture(textureId);
    }

    public void setBackgroundColor(int color) {
        setFillColor(color);
    }

    /**
     * Applies the settings on the next draw.
     */
    public void update() {
        invalidate();
    }

    /**
     * Samples only this window of the texture: left/top = offset, right/bottom = width/height.
     */
    public void setTextureRect(RectF rect) {
        setClipRect(rect);
    }

    /**
     * Back to the whole texture.
     */
    public void resetMatrix() {
        resetClipRect();
    }
}
