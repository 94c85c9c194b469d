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
     * Between the dividers around part i. A divider's along position is its curve parameter (its
     * control points lie evenly along), so at a point's along position it crosses at cubic(along).
     */
    @Override
    public boolean contains(int partIndex, float x, float y) {
        float along = vertical ? y : x;
        float across = vertical ? x : y;
        float[] a = partIndex == 0 ? START : dividers[partIndex - 1];
        float[] b = partIndex == dividers.length ? END : dividers[partIndex];
        return along >= 0 && along <= 1 && across >= cubic(a, along) && across < cubic(b, along);
    }

    /**
     * Down the divider before part i, along the frame, back up the divider after it and along the
     * frame to the start. CornerPathEffect rounds only corners between straight segments, so each
     * corner is rounded here: every edge stops the border radius short of it and a quadratic
     * curve turns through it.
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
        // Edges as cubic control points: the dividers, and the straight frame edges between them.
        int[][] ends = {{0, 3}, {3, 4}, {4, 7}, {7, 0}};
        float[][] ex = new float[4][4];
        float[][] ey = new float[4][4];
        float[] cut = new float[4];
        float r = borderRadius * w;
        for (int e = 0; e < 4; e++) {
            int p = ends[e][0];
            int q = ends[e][1];
            for (int k = 0; k < 4; k++) {
                ex[e][k] = e % 2 == 0 ? x[p + k] : x[p] + (x[q] - x[p]) * k / 3;
                ey[e][k] = e % 2 == 0 ? y[p + k] : y[p] + (y[q] - y[p]) * k / 3;
            }
            float length = (float) Math.hypot(x[q] - x[p], y[q] - y[p]);
            cut[e] = length > 2 * r ? r / length : 0.5f;
        }
        Path path = new Path();
        path.moveTo(cubic(ex[0], cut[0]), cubic(ey[0], cut[0]));
        for (int e = 0; e < 4; e++) {
            float t0 = cut[e];
            float t1 = 1 - cut[e];
            float third = (t1 - t0) / 3;
            path.cubicTo(cubic(ex[e], t0) + third * slope(ex[e], t0), cubic(ey[e], t0) + third * slope(ey[e], t0),
                    cubic(ex[e], t1) - third * slope(ex[e], t1), cubic(ey[e], t1) - third * slope(ey[e], t1),
                    cubic(ex[e], t1), cubic(ey[e], t1));
            int n = (e + 1) % 4;
            path.quadTo(ex[e][3], ey[e][3], cubic(ex[n], cut[n]), cubic(ey[n], cut[n]));
        }
        path.close();
        return path;
    }

    private static float cubic(float[] p, float t) {
        float s = 1 - t;
        return s * s * s * p[0] + 3 * s * s * t * p[1] + 3 * s * t * t * p[2] + t * t * t * p[3];
    }

    private static float slope(float[] p, float t) {
        float s = 1 - t;
        return 3 * (s * s * (p[1] - p[0]) + 2 * s * t * (p[2] - p[1]) + t * t * (p[3] - p[2]));
    }
}
