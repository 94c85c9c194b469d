/*
 * Gives corephoto's CollageDEditorActivity a CollageDEditorHelper, storing one instance in both
 * helper and baseHelper so that both references stay the same.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.collage.CollageDEditorHelper;

public class CollageDEditorActivity extends com.velsavex.corephoto.CollageDEditorActivity {

    @Override
    protected void initHelper() {
        helper = new CollageDEditorHelper(this);
        baseHelper = helper;
    }
}
