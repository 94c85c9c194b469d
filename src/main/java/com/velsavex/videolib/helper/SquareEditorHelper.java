/*
 * Editor helper for the square editor screen; its behaviour comes from BaseEditorHelper.
 */
package com.velsavex.videolib.helper;

import com.velsavex.corephoto.SquareEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class SquareEditorHelper extends BaseEditorHelper {

    public SquareEditorHelper(SquareEditorActivity activity) {
        super(activity);
    }
}
