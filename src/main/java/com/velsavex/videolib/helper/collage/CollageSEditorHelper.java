package com.velsavex.videolib.helper.collage;

import com.velsavex.corephoto.CollageSEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class CollageSEditorHelper extends BaseEditorHelper {

    public CollageSEditorHelper(CollageSEditorActivity activity) {
        super(activity);
    }
}
