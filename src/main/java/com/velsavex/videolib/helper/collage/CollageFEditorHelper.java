package com.velsavex.videolib.helper.collage;

import com.velsavex.corephoto.CollageFEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class CollageFEditorHelper extends BaseEditorHelper {

    public CollageFEditorHelper(CollageFEditorActivity activity) {
        super(activity);
    }
}
