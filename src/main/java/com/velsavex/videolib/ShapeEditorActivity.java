/*
 * Supplies a ShapeEditorHelper, kept in both helper and baseHelper; opened for id 102.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.ShapeEditorHelper;

public class ShapeEditorActivity extends com.velsavex.corephoto.ShapeEditorActivity {

    @Override
    protected void initHelper() {
        helper = new ShapeEditorHelper(this);
        baseHelper = helper;
    }
}
