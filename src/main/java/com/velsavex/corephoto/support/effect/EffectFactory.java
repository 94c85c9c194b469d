package com.velsavex.corephoto.support.effect;

import android.graphics.RectF;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.gl.effect.layout.grid.FrameGridLayout;
import com.velsavex.corephoto.support.collage.LayoutFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout lists by type, for the exports that get a layout as an index.
 */
public class EffectFactory {

    private static final int TYPE_SQUARE = 5;
    private static final float THIRD = 1 / 3f;
    private static final float TWO_THIRDS = 2 / 3f;

    /**
     * Type 5: the square-video frame layouts, the list of getLayouts(5). Any other type n: the
     * curve layouts (BorderShapes) with n parts in LayoutFactory order, so 100 * n + template
     * index picks the curve the collage editor showed. Curves have 2 to 4 parts, so they never
     * meet type 5.
     */
    public static List<CollageLayout> getEffects(int type) {
        if (type == TYPE_SQUARE) {
            return getLayouts(TYPE_SQUARE);
        }
        List<CollageLayout> shapes = new ArrayList<>();
        for (CollageLayout curve : LayoutFactory.createCurves(Integer.MAX_VALUE)) {
            if (((TemplateLayout) curve).getNumOfParts() == type) {
                shapes.add(curve);
            }
        }
        return shapes;
    }

    /**
     * The square-video frame layouts with at most maxParts frames.
     */
    public static List<CollageLayout> getLayouts(int maxParts) {
        FrameGridLayout[] layouts = {
                new FrameGridLayout("1", cells(0, 0, 1, 1)),
                new FrameGridLayout("2 columns", cells(0, 0, 0.5f, 1, 0.5f, 0, 1, 1)),
                new FrameGridLayout("2 rows", cells(0, 0, 1, 0.5f, 0, 0.5f, 1, 1)),
                new FrameGridLayout("1 + 2", cells(0, 0, 0.5f, 1, 0.5f, 0, 1, 0.5f, 0.5f, 0.5f, 1, 1)),
                new FrameGridLayout("3 columns", cells(0, 0, THIRD, 1, THIRD, 0, TWO_THIRDS, 1, TWO_THIRDS, 0, 1, 1)),
                new FrameGridLayout("2 x 2", cells(0, 0, 0.5f, 0.5f, 0.5f, 0, 1, 0.5f,
                        0, 0.5f, 0.5f, 1, 0.5f, 0.5f, 1, 1)),
                new FrameGridLayout("1 + 3", cells(0, 0, 1, 0.5f,
                        0, 0.5f, THIRD, 1, THIRD, 0.5f, TWO_THIRDS, 1, TWO_THIRDS, 0.5f, 1, 1)),
                new FrameGridLayout("2 + 3", cells(0, 0, 0.5f, 0.5f, 0.5f, 0, 1, 0.5f,
                        0, 0.5f, THIRD, 1, THIRD, 0.5f, TWO_THIRDS, 1, TWO_THIRDS, 0.5f, 1, 1)),
        };
        List<CollageLayout> list = new ArrayList<>();
        for (FrameGridLayout layout : layouts) {
            if (layout.getFrameCount() <= maxParts) {
                list.add(layout);
            }
        }
        return list;
    }

    /**
     * Rects from left, top, right, bottom fractions, four values each.
     */
    private static RectF[] cells(float... v) {
        RectF[] rects = new RectF[v.length / 4];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new RectF(v[4 * i], v[4 * i + 1], v[4 * i + 2], v[4 * i + 3]);
        }
        return rects;
    }
}
