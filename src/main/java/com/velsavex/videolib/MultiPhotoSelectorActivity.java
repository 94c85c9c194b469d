/*
 * Routes the inherited multi-photo selector's ids to this package's three collage editors and the
 * preview screen. TemplateActivity maps ids 1 to 3 to the same three editors but has no id 4.
 */
package com.velsavex.videolib;

public class MultiPhotoSelectorActivity extends com.velsavex.corephoto.MultiPhotoSelectorActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        // Ids 1 to 4 pick CollageDEditorActivity, CollageSEditorActivity,
        // CollageFEditorActivity and PhotoPreviewActivity; other ids give null.
        switch (id){
            case 1:
                return CollageDEditorActivity.class;
            case 2:
                return CollageSEditorActivity.class;
            case 3:
                return CollageFEditorActivity.class;
            case 4:
                return PhotoPreviewActivity.class;
        }
        return null;
    }
}
