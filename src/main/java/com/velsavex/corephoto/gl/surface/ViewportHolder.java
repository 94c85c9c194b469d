package com.velsavex.corephoto.gl.surface;

import android.graphics.RectF;

/**
 * A surface that draws its content into a sub-rectangle of the view.
 */
public interface ViewportHolder {

    /**
     * left/top = offset, right/bottom = width/height, in view pixels.
     */
    RectF getViewPort();
}
