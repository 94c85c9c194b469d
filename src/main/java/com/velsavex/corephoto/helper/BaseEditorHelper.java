package com.velsavex.corephoto.helper;

import com.velsavex.corephoto.base.BaseEditorActivity;

/**
 * Shared base of the photo editor helpers; holds the editor screen it works for.
 */
public class BaseEditorHelper {
    protected BaseEditorActivity activity;

    public BaseEditorHelper(BaseEditorActivity activity) {
        this.activity = activity;
    }
}
