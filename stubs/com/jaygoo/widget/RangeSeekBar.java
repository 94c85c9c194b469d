// Stand-in for the jaygoo RangeSeekBar library (JitPack only, not served by Maven): a bar with a
// left and a right thumb over a range; the thumbs stay at least minInterval apart.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0;
    private float max = 100;
    private float minInterval = 0;
    private float leftValue = 0;
    private float rightValue = 100;
    private boolean draggingLeft;
    private OnRangeChangedListener listener;

    /**
     * The library's own XML attributes are not read here, unlike the library's constructor, which
     * applies them, so min 0 and max 100 hold until setRange is called.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setRange(float min, float max) {
        setRange(min, max, 0);
    }

    /**
     * There are no argument checks here, unlike the library, which throws IllegalArgumentException
     * when max is not greater than min, or when minInterval is negative or not below max minus
     * min.
     */
    public void setRange(float min, float max, float minInterval) {
        this.min = min;
        this.max = max;
        this.minInterval = minInterval;
        leftValue = Math.max(min, Math.min(leftValue, max - minInterval));
        rightValue = Math.min(max, Math.max(rightValue, leftValue + minInterval));
        invalidate();
    }

    public void setValue(float left, float right) {
        leftValue = Math.max(min, Math.min(left, max - minInterval));
        rightValue = Math.min(max, Math.max(right, leftValue + minInterval));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftValue, rightValue, false);
        }
    }

    private float radius() {
        return getHeight() / 4f;
    }

    private float trackStart() {
        return getPaddingLeft() + radius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - radius();
    }

    private float toX(float value) {
        return trackStart() + (value - min) / (max - min) * (trackEnd() - trackStart());
    }

    private float toValue(float x) {
        return min + (x - trackStart()) / (trackEnd() - trackStart()) * (max - min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(value - leftValue) <= Math.abs(value - rightValue);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggingLeft);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft) {
                    leftValue = Math.max(min, Math.min(value, rightValue - minInterval));
                } else {
                    rightValue = Math.min(max, Math.max(value, leftValue + minInterval));
                }
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(this, leftValue, rightValue, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, draggingLeft);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float leftX = toX(leftValue);
        float rightX = toX(rightValue);
        paint.setStrokeWidth(radius() / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(trackStart(), cy, trackEnd(), cy, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(leftX, cy, rightX, cy, paint);
        canvas.drawCircle(leftX, cy, radius(), paint);
        canvas.drawCircle(rightX, cy, radius(), paint);
    }
}
