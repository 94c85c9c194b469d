package com.velsavex.corephoto.gl.collage.mask.shape;

import android.graphics.Canvas;

/**
 * A layout whose parts are shapes drawn as masks. Its part rects are the shapes' bounds as
 * left/top/right/bottom fractions, y down.
 */
public interface MaskRenderer {

    /**
     * The outer padding as a fraction of the frame; the caller insets the canvas by it.
     */
    float getPaddingRatio();

    void setSize(int w, int h);

    /**
     * Paints part i's shape opaque at the size given to setSize.
     */
    void draw(Canvas canvas, int partIndex);
}
