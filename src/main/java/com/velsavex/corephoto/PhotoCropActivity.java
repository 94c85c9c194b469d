package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.effect.ratio.RatioEffect;
import com.velsavex.corephoto.support.EffectsHelper;

/**
 * Crops the photo to the largest centred box of a ratio of EffectsHelper.getRatios(), or, under
 * "Free", to the rectangle dragged across the photo. The preview shows the whole photo with the
 * crop framed.
 */
public class PhotoCropActivity extends BaseEditorActivity {
    protected Rect cropRect;
    private boolean free;
    private float downX;
    private float downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPhotoContent();
        addOption("Free", () -> free = true);
        for (CollageLayout ratio : EffectsHelper.getRatios()) {
            addOption(ratio.getName(), () -> {
                free = false;
                setRatio(((RatioEffect) ratio).getWhRatio());
            });
        }
        ImageView imageView = findViewById(R.id.editor_iv);
        imageView.setOnTouchListener((v, event) -> {
            if (!free) {
                return false;
            }
            float[] point = {event.getX(), event.getY()};
            Matrix inverse = new Matrix();
            imageView.getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = point[0];
                downY = point[1];
            } else {
                Rect rect = new Rect((int) Math.min(downX, point[0]), (int) Math.min(downY, point[1]),
                        (int) Math.max(downX, point[0]), (int) Math.max(downY, point[1]));
                if (rect.intersect(0, 0, photo.getWidth(), photo.getHeight()) && !rect.isEmpty()) {
                    cropRect = rect;
                    updatePhoto();
                }
            }
            return true;
        });
    }

    /**
     * The crop starts as the whole photo.
     */
    @Override
    protected void updatePhoto() {
        if (cropRect == null) {
            cropRect = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        }
        super.updatePhoto();
    }

    private void setRatio(float whRatio) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        if ((float) w / h > whRatio) {
            w = (int) (h * whRatio);
        } else {
            h = (int) (w / whRatio);
        }
        int left = (photo.getWidth() - w) / 2;
        int top = (photo.getHeight() - h) / 2;
        cropRect = new Rect(left, top, left + w, top + h);
    }

    @Override
    protected Bitmap render(Bitmap photo) {
        return Bitmap.createBitmap(photo, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    @Override
    protected Bitmap renderPreview(Bitmap photo) {
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(Math.max(2, photo.getWidth() / 200f));
        new Canvas(out).drawRect(cropRect, paint);
        return out;
    }
}
