package com.velsavex.corephoto.helper;

import com.velsavex.corephoto.base.BaseEditorActivity;

/**
 * Shared base of the photo editor helpers; holds the editor screen it works for.
 */
public class BaseEditorHelper {
    /**
     * The longest side a photo is edited at.
     */
    public static final int MAX_PHOTO_SIZE = 2048;
    protected BaseEditorActivity activity;

    public BaseEditorHelper(BaseEditorActivity activity) {
        this.activity = activity;
    }
}
