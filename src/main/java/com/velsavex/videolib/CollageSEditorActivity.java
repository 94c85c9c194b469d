/*
 * Gives corephoto's CollageSEditorActivity a CollageSEditorHelper, storing one instance in both
 * helper and baseHelper so that both references stay the same.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.collage.CollageSEditorHelper;

public class CollageSEditorActivity extends com.velsavex.corephoto.CollageSEditorActivity {

    @Override
    protected void initHelper() {
        helper = new CollageSEditorHelper(this);
        baseHelper = helper;
    }

}
