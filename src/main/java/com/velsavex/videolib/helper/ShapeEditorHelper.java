/*
 * Editor helper for the shape editor screen; its behaviour comes from BaseEditorHelper.
 */
package com.velsavex.videolib.helper;

import com.velsavex.corephoto.ShapeEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class ShapeEditorHelper extends BaseEditorHelper {

    public ShapeEditorHelper(ShapeEditorActivity activity) {
        super(activity);
    }
}
