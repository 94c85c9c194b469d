/*
 * Editor helper for the PIP editor screen; its behaviour comes from BaseEditorHelper.
 */
package com.velsavex.videolib.helper;

import com.velsavex.corephoto.PipEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class PipEditorHelper extends BaseEditorHelper {

    public PipEditorHelper(PipEditorActivity activity) {
        super(activity);
    }
}
