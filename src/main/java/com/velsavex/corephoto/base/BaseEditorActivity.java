package com.velsavex.corephoto.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.corephoto.helper.BaseEditorHelper;

/**
 * Shared base of the photo editor screens; each subclass supplies its helper in initHelper().
 */
public class BaseEditorActivity extends AppCompatActivity {
    protected BaseEditorHelper helper;
    protected BaseEditorHelper baseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper();
    }

    protected void initHelper() {
    }
}
