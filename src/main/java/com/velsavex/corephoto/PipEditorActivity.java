package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.support.BlurUtils;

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
        Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, w / BLUR_SCALE), Math.max(1, h / BLUR_SCALE), true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(BlurUtils.blur(small, BLUR_RADIUS, true), null, new Rect(0, 0, w, h), null);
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
