package com.velsavex.corephoto.collage.layout.template.curve;

import android.graphics.Path;
import android.graphics.RectF;

import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;

/**
 * Parts split by curved or slanted dividers that run across the frame, top to bottom when
 * vertical, else left to right. A divider is a cubic curve given by its four cross positions at
 * 0, 1/3, 2/3 and 1 of the way along: {0.5, 0.75, 0.25, 0.5} is an S-wave through the middle,
 * {0.7, 0.567, 0.433, 0.3} a straight slant.
 */
public class CurveLayout extends BorderShape {

    private static final float[] START = {0, 0, 0, 0};
    private static final float[] END = {1, 1, 1, 1};
    private static final float[] ALONG = {0, 1 / 3f, 2 / 3f, 1, 1, 2 / 3f, 1 / 3f, 0};

    private final boolean vertical;
    private final float[][] dividers;

    public CurveLayout(String name, boolean vertical, float[]... dividers) {
        super(name, bounds(vertical, dividers));
        this.vertical = vertical;
        this.dividers = dividers;
    }

    /**
     * A cubic curve lies inside its control points, so part i spans from the least position of
     * the divider before it to the greatest of the divider after it.
     */
    private static RectF[] bounds(boolean vertical, float[][] dividers) {
        RectF[] rects = new RectF[dividers.length + 1];
        for (int i = 0; i < rects.length; i++) {
            float from = 1;
            float to = 0;
            for (int k = 0; k < 4; k++) {
                from = Math.min(from, i == 0 ? 0 : dividers[i - 1][k]);
                to = Math.max(to, i == dividers.length ? 1 : dividers[i][k]);
            }
            from = Math.max(0, from);
            to = Math.min(1, to);
            rects[i] = vertical ? new RectF(from, 0, to, 1) : new RectF(0, from, 1, to);
        }
        return rects;
    }

    /**
     * Down the divider before part i, then back up the divider after it.
     */
    @Override
    protected Path getShape(int partIndex, float w, float h) {
        float[] a = partIndex == 0 ? START : dividers[partIndex - 1];
        float[] b = partIndex == dividers.length ? END : dividers[partIndex];
        float[] across = {a[0], a[1], a[2], a[3], b[3], b[2], b[1], b[0]};
        float[] x = new float[8];
        float[] y = new float[8];
        for (int k = 0; k < 8; k++) {
            x[k] = (vertical ? across[k] : ALONG[k]) * w;
            y[k] = (vertical ? ALONG[k] : across[k]) * h;
        }
        Path path = new Path();
        path.moveTo(x[0], y[0]);
        path.cubicTo(x[1], y[1], x[2], y[2], x[3], y[3]);
        path.lineTo(x[4], y[4]);
        path.cubicTo(x[5], y[5], x[6], y[6], x[7], y[7]);
        path.close();
        return path;
    }
}
