/*
 * Supplies a TiltEditorHelper, kept in both helper and baseHelper; opened for id 105.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.TiltEditorHelper;

public class TiltEditorActivity extends com.velsavex.corephoto.TiltEditorActivity {

    @Override
    protected void initHelper() {
        helper = new TiltEditorHelper(this);
        baseHelper = helper;
    }
}
