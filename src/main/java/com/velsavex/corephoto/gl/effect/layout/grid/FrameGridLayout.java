package com.velsavex.corephoto.gl.effect.layout.grid;

import android.graphics.RectF;

import com.velsavex.corephoto.gl.operation.collage.layout.BaseCollageLayout;

/**
 * A square-video layout of frames in a grid; the cells are left/top/right/bottom fractions, y
 * down.
 */
public class FrameGridLayout extends BaseCollageLayout {

    public FrameGridLayout(String name, RectF... cells) {
        super(name, cells);
    }
}
