/*
 * Describes a width:height canvas ratio by its name, such as 16:9, and by the float ratio. It
 * draws its icon lazily the first time it is asked for and reuses it after that.
 */
package com.velsavex.corephoto.gl.effect.ratio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velsavex.corephoto.collage.layout.CollageLayout;

/**
 * A canvas ratio such as 16:9. It has no shader code; its icon is a grey box of that ratio.
 */
public class RatioEffect implements CollageLayout {

    private static final int THUMBNAIL_SIZE = 96;

    private final String name;
    private final float whRatio;
    private Bitmap thumbnail;

    public RatioEffect(int w, int h) {
        this.name = w + ":" + h;
        // Cast before dividing, so 16:9 gives 1.78 rather than the integer 1.
        this.whRatio = (float) w / h;
    }

    public float getWhRatio() {
        return whRatio;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Bitmap getThumbnail() {
        if (thumbnail == null) {
            thumbnail = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbnail);
            canvas.drawColor(Color.WHITE);
            // The longer side gets 80% of the 96-pixel icon: 16:9 gives 76.8 by 43.2, centred with
            // left 9.6 and top 26.4.
            float w = whRatio >= 1 ? THUMBNAIL_SIZE * 0.8f : THUMBNAIL_SIZE * 0.8f * whRatio;
            float h = whRatio >= 1 ? THUMBNAIL_SIZE * 0.8f / whRatio : THUMBNAIL_SIZE * 0.8f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.GRAY);
            canvas.drawRect((THUMBNAIL_SIZE - w) / 2, (THUMBNAIL_SIZE - h) / 2,
                    (THUMBNAIL_SIZE + w) / 2, (THUMBNAIL_SIZE + h) / 2, paint);
        }
        return thumbnail;
    }
}
