/*
 * Supplies the plain single-frame collage: one cell spanning 0..1 on both axes, named "1".
 */
package com.velsavex.corephoto.gl.operation.collage.layout;

import android.graphics.RectF;

/**
 * One frame filling the view.
 */
public class DefaultCollageLayout extends BaseCollageLayout {

    public DefaultCollageLayout() {
        super("1", new RectF(0, 0, 1, 1));
    }
}
