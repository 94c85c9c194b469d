/*
 * Supplies a FiltersCameraHelper, kept in both helper and baseHelper; HomeBaseActivity opens this
 * screen for id 109.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.helper.FiltersCameraHelper;

public class FiltersCameraActivity extends com.velsavex.corephoto.FiltersCameraActivity {

    @Override
    protected void initHelper() {
        helper = new FiltersCameraHelper(this);
        baseHelper = helper;
    }
}
