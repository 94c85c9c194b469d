/*
 * Collage editor helper that supplies the grid layouts from LayoutFactory and routes id 201 to the
 * multi-photo selector.
 */
package com.velsavex.videolib.helper.collage;

import com.velsavex.corephoto.CollageDEditorActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.helper.CollageEditorHelper;
import com.velsavex.corephoto.support.collage.LayoutFactory;
import com.velsavex.videolib.MultiPhotoSelectorActivity;

import java.util.List;

/**
 * The grid layouts.
 */
public class CollageDEditorHelper extends CollageEditorHelper {

    public CollageDEditorHelper(CollageDEditorActivity activity) {
        super(activity);
    }

    @Override
    protected List<CollageLayout> createLayouts(int numOfPhotos) {
        // The count passed is fixed at 10, so the layouts do not depend on numOfPhotos.
        return LayoutFactory.createLayouts(10);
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
