/*
 * Gives corephoto's CollageFEditorActivity a CollageFEditorHelper, storing one instance in both
 * helper and baseHelper so that both references stay the same.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.collage.CollageFEditorHelper;

public class CollageFEditorActivity extends com.velsavex.corephoto.CollageFEditorActivity {

    @Override
    protected void initHelper() {
        helper = new CollageFEditorHelper(this);
        baseHelper = helper;
    }
}
