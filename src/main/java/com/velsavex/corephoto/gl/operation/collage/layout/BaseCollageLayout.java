package com.velsavex.corephoto.gl.operation.collage.layout;

import android.graphics.RectF;

import com.velsavex.corephoto.gl.op.layout.PartLayout;

/**
 * Frames of the square video, at most five. A frame's cell is its part rect; the frame is the
 * cell minus the border, a whole border on the outer edges and half of one on shared edges. The
 * border width is a fraction of the shorter side. Frame and border rects are drawn with
 * glViewport: left, bottom-up top, width and height fractions.
 */
public abstract class BaseCollageLayout extends PartLayout {

    private float width;
    private float height;
    private float borderWidth;
    private RectF[] frames;
    private RectF[] borders;

    protected BaseCollageLayout(String name, RectF... cells) {
        super(name, cells);
        computeFrames();
    }

    public void setSize(float w, float h) {
        this.width = w;
        this.height = h;
    }

    public void setBorderWidth(float ratio) {
        this.borderWidth = ratio;
        computeFrames();
    }

    /**
     * With a 0.02 border on a 1000x500 view, the border is 10 px: 0.01 of the width and 0.02 of
     * the height.
     */
    public void computeFrames() {
        float side = Math.min(width, height);
        float bx = width > 0 ? borderWidth * side / width : borderWidth;
        float by = height > 0 ? borderWidth * side / height : borderWidth;
        frames = new RectF[parts.length];
        borders = new RectF[parts.length];
        for (int i = 0; i < parts.length; i++) {
            RectF c = parts[i];
            float l = c.left + (c.left <= 0 ? bx : bx / 2);
            float r = c.right - (c.right >= 1 ? bx : bx / 2);
            float t = c.top + (c.top <= 0 ? by : by / 2);
            float b = c.bottom - (c.bottom >= 1 ? by : by / 2);
            frames[i] = new RectF(l, 1 - b, r - l, b - t);
            borders[i] = getRect(i);
        }
    }

    public int getFrameCount() {
        return parts.length;
    }

    public RectF getFrameRect(int index) {
        return frames[index];
    }

    /**
     * The frame under a point given as fractions of the view, y down; -1 for none.
     */
    public int findFrame(float nx, float ny) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].contains(nx, ny)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With a border, the frame's cell is filled with the background before the frame is drawn.
     */
    public boolean hasBorder(int index) {
        return borderWidth > 0;
    }

    public RectF getBorderRect(int index) {
        return borders[index];
    }
}
