package com.velsavex.videolib.helper;

import com.velsavex.corephoto.FiltersCameraActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class FiltersCameraHelper extends BaseEditorHelper {

    public FiltersCameraHelper(FiltersCameraActivity activity) {
        super(activity);
    }
}
