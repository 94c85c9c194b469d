/*
 * An image overlay that meets the TimedOverlay contract by storing progress and a base scale as
 * plain fields, with the layer index fixed at 0.
 */
package com.velsavex.corevideo.filter;

import com.velsavex.corephoto.gl.overlay.ImageOverlay;
import com.velsavex.corevideo.model.item.TimedOverlay;

public class TimedOverlayItem extends ImageOverlay implements TimedOverlay {
    private float progress;
    /**
     * Stays 1.0 until setScaleBase is called.
     */
    private float scale = 1.0f;

    public TimedOverlayItem(String path, int type) {
        super(path, type);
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
        // Always layer 0, and no setter can change it.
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
