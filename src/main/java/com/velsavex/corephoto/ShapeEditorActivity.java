package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corephoto.support.effect.EffectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo cut by a shape of EffectFactory (its parts drawn as masks, a border apart) on white.
 */
public class ShapeEditorActivity extends BaseEditorActivity {
    private static final float BORDER_WIDTH = 0.03f;
    protected BorderShape shape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPhotoContent();
        List<CollageLayout> shapes = new ArrayList<>();
        for (int parts = 2; parts <= 4; parts++) {
            shapes.addAll(EffectFactory.getEffects(parts));
        }
        for (CollageLayout layout : shapes) {
            addOption(layout.getName(), () -> shape = (BorderShape) layout);
        }
    }

    @Override
    protected Bitmap render(Bitmap photo) {
        if (shape == null) {
            return photo;
        }
        int w = photo.getWidth();
        int h = photo.getHeight();
        Bitmap cut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cutCanvas = new Canvas(cut);
        shape.setBorderWidth(BORDER_WIDTH);
        shape.setSize(w, h);
        for (int i = 0; i < shape.getNumOfParts(); i++) {
            shape.draw(cutCanvas, i);
        }
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cutCanvas.drawBitmap(photo, 0, 0, paint);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(cut, 0, 0, null);
        return out;
    }
}
