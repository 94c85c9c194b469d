/*
 * Editor helper for the filters editor screen; its behaviour comes from BaseEditorHelper.
 */
package com.velsavex.videolib.helper;

import com.velsavex.corephoto.FiltersEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class FiltersEditorHelper extends BaseEditorHelper {

    public FiltersEditorHelper(FiltersEditorActivity activity) {
        super(activity);
    }
}
