package com.velsavex.corephoto.base;

import android.content.Intent;
import android.os.Bundle;

import com.velsavex.corephoto.helper.CollageEditorHelper;

/**
 * Shared base of the three photo collage editors: the collage helper shows the parts and takes the
 * photo picker's results.
 */
public class BaseCollageEditorActivity extends BaseEditorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CollageEditorHelper) helper).setCollageContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((CollageEditorHelper) helper).onActivityResult(requestCode, resultCode, data);
    }
}
