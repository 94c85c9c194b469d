package com.velsavex.corephoto.gl.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;

/**
 * A text overlay: the text is drawn into a bitmap in the overlay colour and uploaded as its
 * texture. fontName names a font family; an empty or unknown name gives the default typeface.
 */
public class TextOverlay extends GlOverlay {

    private static final float TEXT_SIZE = 72f;

    private final String text;
    private final String fontName;

    public TextOverlay(String text, String fontName) {
        this.text = text;
        this.fontName = fontName;
    }

    public String getText() {
        return text;
    }

    @Override
    protected Bitmap loadBitmap() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(color);
        paint.setTypeface(fontName.isEmpty() ? Typeface.DEFAULT : Typeface.create(fontName, Typeface.NORMAL));
        String[] lines = text.split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float width = 1f;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        int padding = (int) (TEXT_SIZE / 4);
        Bitmap bitmap = Bitmap.createBitmap((int) width + 2 * padding, (int) (lineHeight * lines.length) + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], padding, padding + i * lineHeight - metrics.ascent, paint);
        }
        return bitmap;
    }
}
