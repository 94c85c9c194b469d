/*
 * Builds fresh lists of collage templates from fraction tables: curve layouts from float arrays
 * passed to CurveLayout, and grid layouts from rectangles in the unit square made by cells. Each
 * list is in a fixed order and cut to its first n entries. The result is copied into an ArrayList,
 * so the caller gets a resizable list of its own.
 */
package com.velsavex.corephoto.support.collage;

import android.graphics.RectF;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.collage.layout.template.curve.CurveLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The collage templates of the template screen and the collage editors: grid layouts and curve
 * layouts. Each call makes new instances, so one screen's border settings stay its own.
 */
public class LayoutFactory {

    /**
     * Computed once and reused, so the right edge of one cell and the left edge of the next are
     * the very same float and leave no rounding gap; for example, in "3 columns" THIRD ends the
     * first cell and starts the second.
     */
    private static final float THIRD = 1 / 3f;
    private static final float TWO_THIRDS = 2 / 3f;

    /**
     * The first n curve layouts (2 to 4 parts). EffectFactory.getEffects(parts) lists the same
     * layouts by part count, so their order here is the template index of the exported collage.
     */
    public static List<CollageLayout> createCurves(int n) {
        // Position, not name, tells these entries apart ("Wave", "Slant" and "Waves" each appear
        // more than once). Appending keeps every existing template index, but inserting or
        // reordering shifts the later indices of the same part count.
        CollageLayout[] curves = {
                new CurveLayout("Wave", true, new float[]{0.5f, 0.75f, 0.25f, 0.5f}),
                new CurveLayout("Slant", true, new float[]{0.7f, 0.5667f, 0.4333f, 0.3f}),
                new CurveLayout("Arc", true, new float[]{0.35f, 0.6f, 0.6f, 0.35f}),
                new CurveLayout("Wave", false, new float[]{0.5f, 0.75f, 0.25f, 0.5f}),
                new CurveLayout("Slant", false, new float[]{0.65f, 0.55f, 0.45f, 0.35f}),
                new CurveLayout("Waves", true, new float[]{THIRD, 0.45f, 0.21f, THIRD},
                        new float[]{TWO_THIRDS, 0.79f, 0.55f, TWO_THIRDS}),
                new CurveLayout("Slants", false, new float[]{0.4f, THIRD, 0.2667f, 0.2f},
                        new float[]{0.8f, 0.7333f, 0.6667f, 0.6f}),
                new CurveLayout("Arcs", true, new float[]{0.28f, 0.43f, 0.43f, 0.28f},
                        new float[]{0.72f, 0.57f, 0.57f, 0.72f}),
                new CurveLayout("Waves", true, new float[]{0.25f, 0.35f, 0.15f, 0.25f},
                        new float[]{0.5f, 0.6f, 0.4f, 0.5f}, new float[]{0.75f, 0.85f, 0.65f, 0.75f}),
                new CurveLayout("Waves", false, new float[]{0.25f, 0.35f, 0.15f, 0.25f},
                        new float[]{0.5f, 0.6f, 0.4f, 0.5f}, new float[]{0.75f, 0.85f, 0.65f, 0.75f}),
        };
        // Math.min keeps subList in range: createCurves(Integer.MAX_VALUE) from EffectFactory gets
        // all ten, and n = 0 gives an empty list. A negative n makes subList throw
        // IndexOutOfBoundsException.
        return new ArrayList<>(Arrays.asList(curves).subList(0, Math.min(n, curves.length)));
    }

    /**
     * The first n grid layouts (2 to 5 parts).
     */
    public static List<CollageLayout> createLayouts(int n) {
        // n counts layouts, not parts: createLayouts(4) gives "2 columns", "2 rows", "3 columns"
        // and "3 rows". Entries run from 2 to 5 cells; "1 + 3", for example, is one full-width top
        // half over three thirds across the bottom half.
        CollageLayout[] layouts = {
                new TemplateLayout("2 columns", cells(0, 0, 0.5f, 1, 0.5f, 0, 1, 1)),
                new TemplateLayout("2 rows", cells(0, 0, 1, 0.5f, 0, 0.5f, 1, 1)),
                new TemplateLayout("3 columns", cells(0, 0, THIRD, 1, THIRD, 0, TWO_THIRDS, 1, TWO_THIRDS, 0, 1, 1)),
                new TemplateLayout("3 rows", cells(0, 0, 1, THIRD, 0, THIRD, 1, TWO_THIRDS, 0, TWO_THIRDS, 1, 1)),
                new TemplateLayout("1 + 2", cells(0, 0, 0.5f, 1, 0.5f, 0, 1, 0.5f, 0.5f, 0.5f, 1, 1)),
                new TemplateLayout("2 + 1", cells(0, 0, 0.5f, 0.5f, 0.5f, 0, 1, 0.5f, 0, 0.5f, 1, 1)),
                new TemplateLayout("2 x 2", cells(0, 0, 0.5f, 0.5f, 0.5f, 0, 1, 0.5f,
                        0, 0.5f, 0.5f, 1, 0.5f, 0.5f, 1, 1)),
                new TemplateLayout("1 + 3", cells(0, 0, 1, 0.5f,
                        0, 0.5f, THIRD, 1, THIRD, 0.5f, TWO_THIRDS, 1, TWO_THIRDS, 0.5f, 1, 1)),
                new TemplateLayout("3 + 1", cells(0, 0, THIRD, 0.5f, THIRD, 0, TWO_THIRDS, 0.5f, TWO_THIRDS, 0, 1, 0.5f,
                        0, 0.5f, 1, 1)),
                new TemplateLayout("2 + 3", cells(0, 0, 0.5f, 0.5f, 0.5f, 0, 1, 0.5f,
                        0, 0.5f, THIRD, 1, THIRD, 0.5f, TWO_THIRDS, 1, TWO_THIRDS, 0.5f, 1, 1)),
        };
        // Copied for the same reason as in createCurves, so the list is resizable and independent
        // of the array.
        return new ArrayList<>(Arrays.asList(layouts).subList(0, Math.min(n, layouts.length)));
    }

    /**
     * Rects from left, top, right, bottom fractions, four values each.
     */
    private static RectF[] cells(float... v) {
        // Integer division drops trailing values when the count is not a multiple of four; 8
        // values give two rects, and 10 would also give two.
        RectF[] rects = new RectF[v.length / 4];
        for (int i = 0; i < rects.length; i++) {
            // For example, cells(0, 0, 0.5f, 1, 0.5f, 0, 1, 1) gives RectF(0, 0, 0.5, 1) and
            // RectF(0.5, 0, 1, 1), the left and right halves.
            rects[i] = new RectF(v[4 * i], v[4 * i + 1], v[4 * i + 2], v[4 * i + 3]);
        }
        return rects;
    }
}
