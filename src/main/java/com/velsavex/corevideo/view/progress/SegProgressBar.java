/*
 * ProgressBar that draws thin vertical marks over its normal drawing, each at a fraction of the
 * width inside the padding. Marks keep insertion order, and removeLastMark drops the newest one,
 * so the list works as a stack of segment ends. Mark color and width get their defaults only in
 * onFinishInflate.
 */
package com.velsavex.corevideo.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.LinkedList;
import java.util.List;

public class SegProgressBar extends ProgressBar {

    private Paint markPaint;
    /**
     * Fractions from 0 to 1, not percents, even though the add method calls them percent.
     */
    private List<Float> marks;
    private int markColor;
    private int markWidth;

    public SegProgressBar(Context context) {
        super(context);
        init();
    }

    public SegProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        marks = new LinkedList<>();
        markPaint = new Paint();
    }

    public void clearMarks() {
        marks.clear();
        invalidate();
    }

    public void addMark(float percent) {
        marks.add(percent);
        invalidate();
    }

    public void removeLastMark() {
        // Does nothing on an empty list, so an extra call is harmless.
        if (marks.size() > 0) {
            marks.remove(marks.size() - 1);
            invalidate();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The base bar is drawn first so the marks paint over the progress.
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();

        // each mark is a fraction of the usable width
        for(float mark : marks) {
            // With left padding 10, right padding 0, width 210 and mark = 0.5, x = 10 + 200 * 0.5
            // = 110.
            int x = (int)(left + (right - left) * mark);
            // Centered on x with integer halves, so a width of 5 still gives a 4 px mark.
            canvas.drawRect(x - markWidth/2, top, x + markWidth/2, bottom, markPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Set only on inflation: a bar built in code through a constructor keeps markWidth 0 and a
        // default paint color until the setters are called.
        markColor = Color.WHITE;
        markWidth = (int)(2 *getResources().getDisplayMetrics().density);
        markPaint.setColor(markColor);
        markPaint.setStyle(Paint.Style.FILL);
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
        markPaint.setColor(this.markColor);
    }

    public void setMarkWidth(int markWidth) {
        // No redraw is requested here; the new width appears on the next draw.
        this.markWidth = markWidth;
    }
}
