/*
 * Supplies a FiltersEditorHelper, kept in both helper and baseHelper; HomeBaseActivity opens this
 * screen for id 106.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.FiltersEditorHelper;

public class FiltersEditorActivity extends com.velsavex.corephoto.FiltersEditorActivity {
    @Override
    protected void initHelper() {
        helper = new FiltersEditorHelper(this);
        baseHelper = helper;
    }
}
