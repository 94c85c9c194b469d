/*
 * Bar that draws a selected range and playback inside it, all in percent of the view width. The
 * area outside start to end is green, the range itself gray, and the part from start to the
 * current progress is drawn in the app's primary color.
 */
package com.velsavex.corevideo.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.velsavex.corevideo.R;
import com.xcsz.module.base.log.Logger;

public class RangeProgressBar extends BaseProgressBar {
    private static final String TAG = "RangeProgressBar";

    /**
     * Range ends in percent of the width, 0 and 100 by default, so a new bar shows the whole width
     * as selected.
     */
    private int end;
    private int start;
    private int color;

    public RangeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = context.getResources().getColor(R.color.colorPrimary);
        end = 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // areas outside the selected range
        paint.setColor(Color.GREEN);
        // With width 400, start 20, end 80 and progress 50, green covers 0-80 and 320-400, gray
        // covers 80-320, and primary covers 80-200.
        canvas.drawRect(0, 0, start * 1.0f / 100 * width, height, paint);
        canvas.drawRect(end * 1.0f / 100 * width, 0, width, height, paint);
        // selected range
        paint.setColor(Color.GRAY);
        canvas.drawRect(start * 1.0f / 100 * width, 0, end * 1.0f / 100 * width, height, paint);
        // played part of the range
        if (progress > start) {
            paint.setColor(color);
            canvas.drawRect(start * 1.0f / 100 * width, 0, progress * 1.0f / 100 * width, height, paint);
        }
    }

    public void setEnd(int end) {
        Logger.log(TAG, "setStartTimeMs() end:" + end);
        this.end = end;
        invalidate();
    }

    public void setStart(int start) {
        Logger.log(TAG, "setStartTimeMs() start:" + start);
        this.start = start;
        invalidate();
    }
}
