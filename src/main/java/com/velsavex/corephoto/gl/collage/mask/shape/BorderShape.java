package com.velsavex.corephoto.gl.collage.mask.shape;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.velsavex.corephoto.collage.layout.template.TemplateLayout;

/**
 * A template whose parts are drawn as masks with rounded corners and a border between them. The
 * border width is a fraction of the shorter side, the corner radius a fraction of the width.
 */
public class BorderShape extends TemplateLayout implements MaskRenderer {

    private float borderWidth;
    protected float borderRadius;
    private int width;
    private int height;

    public BorderShape(String name, RectF... parts) {
        super(name, parts);
    }

    public void setBorderWidth(float ratio) {
        this.borderWidth = ratio;
    }

    public void setBorderRadius(float ratio) {
        this.borderRadius = ratio;
    }

    /**
     * The bounds of part i's shape as left/top/right/bottom fractions, y down.
     */
    @Override
    public RectF getRect(int partIndex) {
        return getBounds(partIndex);
    }

    /**
     * The caller insets the whole canvas by this, giving the outer edge its half of the border.
     */
    @Override
    public float getPaddingRatio() {
        return borderWidth;
    }

    @Override
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /**
     * Fills the shape opaque (the paint is black), then clears a stroke one border wide along its edge, which takes half a
     * border off each side, so neighbouring parts end up one border apart.
     */
    @Override
    public void draw(Canvas canvas, int partIndex) {
        Path shape = getShape(partIndex, width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (borderRadius > 0) {
            paint.setPathEffect(new CornerPathEffect(borderRadius * width));
        }
        canvas.drawPath(shape, paint);
        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth * Math.min(width, height));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(shape, paint);
        }
    }
}
