package com.velsavex.corephoto.gl.filter;

import android.graphics.RectF;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;

/**
 * Draws a texture, or a solid background colour, over the whole viewport.
 */
public class BaseFilter extends GlOverlay {

    public void setTextureId(int textureId) {
        this.textureId = textureId;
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
        texRect[0] = rect.left;
        texRect[1] = rect.top;
        texRect[2] = rect.right;
        texRect[3] = rect.bottom;
    }

    /**
     * Back to the whole texture.
     */
    public void resetMatrix() {
        texRect[0] = 0f;
        texRect[1] = 0f;
        texRect[2] = 1f;
        texRect[3] = 1f;
    }
}
