package com.velsavex.corephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.support.BitmapUtils;

/**
 * The photo fitted to a cover frame: centre-cropped to fill the frame's size.
 */
public class CoverEditorActivity extends BaseEditorActivity {
    private static final String[] NAMES = {"Facebook", "Twitter", "YouTube"};
    private static final int[][] SIZES = {{820, 312}, {1500, 500}, {2560, 1440}};
    protected int[] coverSize = SIZES[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPhotoContent();
        for (int i = 0; i < NAMES.length; i++) {
            int[] size = SIZES[i];
            addOption(NAMES[i], () -> coverSize = size);
        }
    }

    @Override
    protected Bitmap render(Bitmap photo) {
        RectF frame = new RectF(0, 0, coverSize[0], coverSize[1]);
        Bitmap out = Bitmap.createBitmap(coverSize[0], coverSize[1], Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(photo, BitmapUtils.getCropRect(photo, frame), frame, null);
        return out;
    }
}
