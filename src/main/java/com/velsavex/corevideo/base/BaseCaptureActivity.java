/*
 * Sets up the camera capture screen: it picks the video capture helper from a preference, loads
 * the capture layout, and needs storage, camera and audio permissions together.
 */
package com.velsavex.corevideo.base;

import android.os.Bundle;

import com.velsavex.corephoto.base.BaseCameraActivity;
import com.velsavex.corephoto.support.PermissionChecker;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.capture.VideoLayoutHelper;
import com.velsavex.corevideo.capture.VideoCaptureHelper;
import com.velsavex.corevideo.capture.base.CameraVideoHelper;
import com.xcsz.module.base.AppPrefs;

public class BaseCaptureActivity extends BaseCameraActivity {
    protected CameraVideoHelper createCaptureHelper() {
        return new VideoLayoutHelper(this);
    }
    protected CameraVideoHelper createSegCaptureHelper() {
        return new VideoCaptureHelper(this);
    }

    @Override
    protected void initHelper() {
        // With PREF_SEG_CAPTURE unset, the default true selects VideoCaptureHelper; false selects
        // VideoLayoutHelper.
        helper
                = AppPrefs.getInstance().getBoolean("PREF_SEG_CAPTURE", true)
                ? createSegCaptureHelper() : createCaptureHelper();
        // Both fields refer to the same helper object.
        baseHelper = helper;
    }

    @Override
    protected void initUI() {
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected boolean isPermissionGranted() {
        // All three permissions must be held; a single missing one fails the check, and
        // requestPermission then asks for the capture set in one call.
        return PermissionChecker.hasStoragePermission(this)
            && PermissionChecker.hasCameraPermission(this)
            && PermissionChecker.hasAudioPermission(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void requestPermission() {
        PermissionChecker.requestCapturePermissions(this, true);
    }
}
