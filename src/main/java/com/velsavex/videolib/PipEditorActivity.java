/*
 * Supplies a PipEditorHelper, kept in both helper and baseHelper; opened for id 104.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.PipEditorHelper;

public class PipEditorActivity extends com.velsavex.corephoto.PipEditorActivity {

    @Override
    protected void initHelper() {
        helper = new PipEditorHelper(this);
        baseHelper = helper;
    }
}
