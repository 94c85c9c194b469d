/*
 * Plain View that keeps a progress value and its last measured size for subclasses to draw from:
 * setProgress stores the value and requests a redraw, and onSizeChanged caches width and height.
 */
package com.velsavex.corevideo.view.progress;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BaseProgressBar extends View {

    protected Paint paint = new Paint();
    /**
     * Not bounded here; RangeProgressBar reads it as a percent of the width.
     */
    protected int progress;
    protected int height;
    protected int width;

    public BaseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        // Yellow fill is only the default; subclasses recolor the shared paint before each
        // rectangle.
        paint.setColor(Color.YELLOW);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Requests a redraw, so it must be called on the UI thread, which is why
        // MediaPreviewHelper posts its updates there.
        invalidate();
    }
}
