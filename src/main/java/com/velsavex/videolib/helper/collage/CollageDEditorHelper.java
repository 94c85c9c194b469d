package com.velsavex.videolib.helper.collage;

import com.velsavex.corephoto.CollageDEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class CollageDEditorHelper extends BaseEditorHelper {

    public CollageDEditorHelper(CollageDEditorActivity activity) {
        super(activity);
    }
}
