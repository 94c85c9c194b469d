package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.support.EffectsHelper;

/**
 * The filters of EffectsHelper.loadEffects applied to the photo, each drawn with the ColorMatrix
 * that does what its shader code does (Vignette, which is no colour matrix, as a dark radial gradient).
 */
public class FiltersEditorActivity extends BaseEditorActivity {
    protected CollageLayout effect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPhotoContent();
        for (CollageLayout layout : EffectsHelper.loadEffects(false, false)) {
            addOption(layout.getName(), () -> effect = layout);
        }
    }

    @Override
    protected Bitmap render(Bitmap photo) {
        if (effect == null || effect.getMainShader() == null) {
            return photo;
        }
        Bitmap out = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = getColorMatrix(effect.getName());
        if (matrix != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(photo, 0, 0, paint);
        if ("Vignette".equals(effect.getName())) {
            float w = out.getWidth();
            float h = out.getHeight();
            Paint vignette = new Paint();
            vignette.setShader(new RadialGradient(w / 2, h / 2, 0.75f * Math.max(w, h),
                    new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK}, new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, vignette);
        }
        return out;
    }

    private static ColorMatrix getColorMatrix(String name) {
        switch (name) {
            case "Gray":
                return rows(0.299f, 0.587f, 0.114f, 0, 0.299f, 0.587f, 0.114f, 0, 0.299f, 0.587f, 0.114f, 0);
            case "Sepia":
                return rows(0.393f, 0.769f, 0.189f, 0, 0.349f, 0.686f, 0.168f, 0, 0.272f, 0.534f, 0.131f, 0);
            case "Invert":
                return rows(-1, 0, 0, 255, 0, -1, 0, 255, 0, 0, -1, 255);
            case "Warm":
                return rows(1.1f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0.85f, 0);
            case "Cool":
                return rows(0.85f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1.15f, 0);
            case "Contrast":
                return rows(1.4f, 0, 0, -51, 0, 1.4f, 0, -51, 0, 0, 1.4f, -51);
            case "Bright":
                return rows(1, 0, 0, 30.6f, 0, 1, 0, 30.6f, 0, 0, 1, 30.6f);
            case "Fade":
                return rows(0.75f, 0, 0, 31.9f, 0, 0.75f, 0, 31.9f, 0, 0, 0.75f, 31.9f);
        }
        return null;
    }

    /**
     * A matrix from its red, green and blue rows (three factors and an offset each); alpha is kept.
     */
    private static ColorMatrix rows(float... rgb) {
        return new ColorMatrix(new float[]{
                rgb[0], rgb[1], rgb[2], 0, rgb[3],
                rgb[4], rgb[5], rgb[6], 0, rgb[7],
                rgb[8], rgb[9], rgb[10], 0, rgb[11],
                0, 0, 0, 1, 0});
    }
}
