package com.velsavex.videolib.helper.collage;

import android.graphics.RectF;

import com.velsavex.corephoto.CollageFEditorActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.helper.CollageEditorHelper;
import com.velsavex.videolib.MultiPhotoSelectorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Free-form: the photos tiled on the canvas in rows of 2 to 5 columns, the last row's photos
 * sharing its width.
 */
public class CollageFEditorHelper extends CollageEditorHelper {

    public CollageFEditorHelper(CollageFEditorActivity activity) {
        super(activity);
    }

    @Override
    protected List<CollageLayout> createLayouts(int numOfPhotos) {
        List<CollageLayout> layouts = new ArrayList<>();
        for (int columns = 2; columns <= 5; columns++) {
            int rows = (numOfPhotos + columns - 1) / columns;
            RectF[] parts = new RectF[numOfPhotos];
            for (int i = 0; i < numOfPhotos; i++) {
                int row = i / columns;
                int inRow = row == rows - 1 ? numOfPhotos - row * columns : columns;
                float w = 1f / inRow;
                parts[i] = new RectF(i % columns * w, (float) row / rows, (i % columns + 1) * w, (float) (row + 1) / rows);
            }
            layouts.add(new TemplateLayout(columns + " columns", parts));
        }
        return layouts;
    }

    @Override
    protected Class<?> getActivityClass(int id) {
        // The photo picker, as the video collage editors name it; other ids give null.
        switch (id) {
            case 201:
                return MultiPhotoSelectorActivity.class;
        }
        return null;
    }
}
