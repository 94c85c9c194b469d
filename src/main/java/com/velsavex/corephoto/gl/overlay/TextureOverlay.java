package com.velsavex.corephoto.gl.overlay;

import android.graphics.RectF;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;

/**
 * Draws an external GL_TEXTURE_2D over the viewport, optionally only a window of it, or a solid
 * colour (mode).
 */
public class TextureOverlay extends GlOverlay {

    public void setInputTexture(int textureId) {
        this.textureId = textureId;
    }

    public void setBlendAlpha(float blendAlpha) {
        this.alpha = blendAlpha;
    }

    /**
     * Samples only this window: left/top = offset, right/bottom = width/height, as fractions.
     */
    public void setClipRect(RectF rect) {
        texRect[0] = rect.left;
        texRect[1] = rect.top;
        texRect[2] = rect.right;
        texRect[3] = rect.bottom;
    }

    public void resetClipRect() {
        texRect[0] = 0f;
        texRect[1] = 0f;
        texRect[2] = 1f;
        texRect[3] = 1f;
    }

    /**
     * mode is an ARGB colour drawn instead of the texture; 0 draws the texture.
     */
    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        setFillColor(mode);
    }
}
