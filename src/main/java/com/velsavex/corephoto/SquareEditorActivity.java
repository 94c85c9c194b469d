package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.support.BlurUtils;

/**
 * The photo whole on a square canvas, over a blurred copy of itself filling the square, or over a colour.
 */
public class SquareEditorActivity extends BaseEditorActivity {
    private static final int BLUR_SIZE = 128;
    private static final int BLUR_RADIUS = 8;
    protected int bgColor = Color.TRANSPARENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPhotoContent();
        addOption("Blur", () -> bgColor = Color.TRANSPARENT);
        addOption("White", () -> bgColor = Color.WHITE);
        addOption("Black", () -> bgColor = Color.BLACK);
    }

    @Override
    protected Bitmap render(Bitmap photo) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        int size = Math.max(w, h);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (bgColor == Color.TRANSPARENT) {
            int side = Math.min(w, h);
            Bitmap small = Bitmap.createBitmap(BLUR_SIZE, BLUR_SIZE, Bitmap.Config.ARGB_8888);
            new Canvas(small).drawBitmap(photo, new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2),
                    new Rect(0, 0, BLUR_SIZE, BLUR_SIZE), null);
            canvas.drawBitmap(BlurUtils.blur(small, BLUR_RADIUS, true), null, new Rect(0, 0, size, size), null);
        } else {
            canvas.drawColor(bgColor);
        }
        canvas.drawBitmap(photo, (size - w) / 2f, (size - h) / 2f, null);
        return out;
    }
}
