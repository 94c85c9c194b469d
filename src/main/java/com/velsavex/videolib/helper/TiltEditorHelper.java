/*
 * Editor helper for the tilt editor screen; its behaviour comes from BaseEditorHelper.
 */
package com.velsavex.videolib.helper;

import com.velsavex.corephoto.TiltEditorActivity;
import com.velsavex.corephoto.helper.BaseEditorHelper;

public class TiltEditorHelper extends BaseEditorHelper {

    public TiltEditorHelper(TiltEditorActivity activity) {
        super(activity);
    }
}
