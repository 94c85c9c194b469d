package com.velsavex.corephoto.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.corephoto.helper.camera.CameraBaseHelper;

/**
 * A camera screen: once the permissions are held it sets its layout, creates its helper and lets
 * the helper set the screen up; otherwise it asks for them and starts when they are granted.
 */
public abstract class BaseCameraActivity extends AppCompatActivity {
    protected CameraBaseHelper helper;
    protected CameraBaseHelper baseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isPermissionGranted()) {
            start();
        } else {
            requestPermission();
        }
    }

    private void start() {
        initUI();
        initHelper();
        helper.setup();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (helper == null && isPermissionGranted()) {
            start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (helper != null) {
            helper.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (helper != null) {
            helper.onPause();
        }
        super.onPause();
    }

    protected abstract void initHelper();

    /**
     * Sets the content view.
     */
    protected abstract void initUI();

    protected abstract boolean isPermissionGranted();

    protected abstract void requestPermission();
}
