package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseCameraActivity;
import com.velsavex.corephoto.support.PermissionChecker;

/**
 * The filter camera: the camera preview through a chosen filter; the capture button takes a photo.
 * The subclass supplies the helper in initHelper().
 */
public abstract class FiltersCameraActivity extends BaseCameraActivity {

    @Override
    protected void initUI() {
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected boolean isPermissionGranted() {
        return PermissionChecker.hasStoragePermission(this) && PermissionChecker.hasCameraPermission(this);
    }

    @Override
    protected void requestPermission() {
        PermissionChecker.requestCapturePermissions(this, true);
    }
}
