package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;

/**
 * Picture in picture: the photo, scaled down in a white frame, centred over a blurred copy of itself.
 */
public class PipEditorActivity extends BaseEditorActivity {
    private static final int BLUR_SCALE = 8;
    private static final int BLUR_RADIUS = 4;
    protected float scale = 0.7f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPhotoContent();
        addOption("Small", () -> scale = 0.5f);
        addOption("Medium", () -> scale = 0.7f);
        addOption("Large", () -> scale = 0.85f);
    }

    @Override
    protected Bitmap render(Bitmap photo) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        Bitmap out = blurredCopy(photo, BLUR_SCALE, BLUR_RADIUS);
        Canvas canvas = new Canvas(out);
        float frame = Math.min(w, h) * 0.02f;
        RectF inner = new RectF(w * (1 - scale) / 2, h * (1 - scale) / 2, w * (1 + scale) / 2, h * (1 + scale) / 2);
        canvas.save();
        canvas.clipRect(inner.left - frame, inner.top - frame, inner.right + frame, inner.bottom + frame);
        canvas.drawColor(Color.WHITE);
        canvas.restore();
        canvas.drawBitmap(photo, null, inner, null);
        return out;
    }
}
