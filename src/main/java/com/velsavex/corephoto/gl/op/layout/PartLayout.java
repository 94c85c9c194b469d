package com.velsavex.corephoto.gl.op.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.velsavex.corephoto.collage.layout.CollageLayout;

/**
 * A layout of parts, each given by its rect as fractions of the view (left, top, right, bottom,
 * y down). It has no shader code; its icon shows the parts.
 */
public class PartLayout implements CollageLayout {

    private static final int THUMBNAIL_SIZE = 96;

    protected final String name;
    protected final RectF[] parts;
    private Bitmap thumbnail;

    public PartLayout(String name, RectF... parts) {
        this.name = name;
        this.parts = parts;
    }

    /**
     * Part i as left, bottom-up top, width and height fractions: a part at y-down 0.1..0.5 gives
     * top 0.5 and bottom 0.4.
     */
    public RectF getRect(int partIndex) {
        RectF r = parts[partIndex];
        return new RectF(r.left, 1 - r.bottom, r.width(), r.height());
    }

    /**
     * Part i as left, top, right and bottom fractions, y down.
     */
    public RectF getBounds(int partIndex) {
        return new RectF(parts[partIndex]);
    }

    /**
     * Whether part i holds the point, given as fractions of the view, y down.
     */
    public boolean contains(int partIndex, float x, float y) {
        return parts[partIndex].contains(x, y);
    }

    /**
     * The outline of part i in a w x h box, y down.
     */
    protected Path getShape(int partIndex, float w, float h) {
        RectF r = parts[partIndex];
        Path path = new Path();
        path.addRect(r.left * w, r.top * h, r.right * w, r.bottom * h, Path.Direction.CW);
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Grey parts with white gaps on white, drawn once.
     */
    @Override
    public Bitmap getThumbnail() {
        if (thumbnail == null) {
            thumbnail = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbnail);
            canvas.drawColor(Color.WHITE);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(Color.LTGRAY);
            Paint gap = new Paint(Paint.ANTI_ALIAS_FLAG);
            gap.setColor(Color.WHITE);
            gap.setStyle(Paint.Style.STROKE);
            gap.setStrokeWidth(THUMBNAIL_SIZE / 16f);
            for (int i = 0; i < parts.length; i++) {
                Path shape = getShape(i, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                canvas.drawPath(shape, fill);
                canvas.drawPath(shape, gap);
            }
        }
        return thumbnail;
    }
}
