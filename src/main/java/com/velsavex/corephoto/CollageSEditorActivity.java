package com.velsavex.corephoto;

import android.content.Intent;
import android.os.Bundle;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.helper.CollageEditorHelper;

public class CollageSEditorActivity extends BaseEditorActivity {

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
