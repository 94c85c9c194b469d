package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;

/**
 * Tilt-shift: a sharp horizontal band, a third of the photo high, at the chosen height; the rest
 * blurred (a blurred downscaled copy drawn to full size).
 */
public class TiltEditorActivity extends BaseEditorActivity {
    private static final int BLUR_SCALE = 4;
    private static final int BLUR_RADIUS = 3;
    protected float bandCenter = 0.5f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPhotoContent();
        addOption("Top", () -> bandCenter = 0.25f);
        addOption("Middle", () -> bandCenter = 0.5f);
        addOption("Bottom", () -> bandCenter = 0.75f);
    }

    @Override
    protected Bitmap render(Bitmap photo) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        Bitmap out = blurredCopy(photo, BLUR_SCALE, BLUR_RADIUS);
        Canvas canvas = new Canvas(out);
        Rect band = new Rect(0, (int) (h * (bandCenter - 1 / 6f)), w, (int) (h * (bandCenter + 1 / 6f)));
        canvas.drawBitmap(photo, band, band, null);
        return out;
    }
}
