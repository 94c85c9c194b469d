/*
 * A text overlay that also meets the TimedOverlay contract by keeping progress and a base scale in
 * plain fields, with the layer index fixed at 0.
 */
package com.velsavex.corevideo.filter;

import com.velsavex.corephoto.gl.overlay.TextOverlay;
import com.velsavex.corevideo.model.item.TimedOverlay;

public class TimedOverlayClip extends TextOverlay implements TimedOverlay {
    private float progress;
    /**
     * Stays 1.0 until setScaleBase is called.
     */
    private float scale = 1.0f;

    public TimedOverlayClip(String name, String text) {
        super(name, text);

    }

    @Override
    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public void setScaleBase(float scale) {
        this.scale = scale;
    }

    @Override
    public int getLayerIndex() {
        // Always layer 0, and there is no setter, unlike TextureLayer.
        return 0;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public float getScaleBase() {
        return scale;
    }
}
