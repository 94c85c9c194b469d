/*
 * Supplies a SquareEditorHelper, kept in both helper and baseHelper; opened for id 103.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.SquareEditorHelper;

public class SquareEditorActivity extends com.velsavex.corephoto.SquareEditorActivity {

    @Override
    protected void initHelper() {
        helper = new SquareEditorHelper(this);
        baseHelper = helper;
    }
}
