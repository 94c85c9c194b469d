/*
 * Checks and requests runtime permissions in three groups: storage (the set picked by
 * getStoragePermissions for the running API level), camera and audio. Every check goes through
 * isGranted, which needs each listed permission granted, and every request goes through
 * ActivityCompat.requestPermissions with the single code REQUEST_CODE. The generic names
 * (hasPermission, requestPermission, hasFirst/Second/ThirdPermission, requestPermissions) only
 * forward to the storage, camera, audio or capture methods.
 */
package com.velsavex.corephoto.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Storage means READ_MEDIA_IMAGES and READ_MEDIA_VIDEO on API 33+, READ_EXTERNAL_STORAGE below,
 * plus WRITE_EXTERNAL_STORAGE below API 29. The first/second/third permissions are storage, camera
 * and audio. The boolean of the request methods (true where the screen cannot work without the
 * permission) does not change the request.
 */
public class PermissionChecker {
    /**
     * Both request paths use this code, so a result handler cannot tell a storage request from a
     * capture request by code alone; it has to read the permission names in the result.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * A new array on each call; for example API 30 gives only READ_EXTERNAL_STORAGE, and API 28
     * gives READ plus WRITE.
     */
    private static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        if (Build.VERSION.SDK_INT >= 29) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Stops at the first permission that is not granted; with no arguments the loop does not run
     * and the result is true.
     */
    private static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Activity activity) {
        return hasStoragePermission(activity);
    }

    public static void requestPermission(Activity activity, boolean required) {
        requestStoragePermission(activity, required);
    }

    public static boolean hasStoragePermission(Activity activity) {
        return isGranted(activity, getStoragePermissions());
    }

    public static void requestStoragePermission(Activity activity, boolean required) {
        // The answer arrives in the activity's onRequestPermissionsResult with code 100.
        ActivityCompat.requestPermissions(activity, getStoragePermissions(), REQUEST_CODE);
    }

    public static boolean hasCameraPermission(Activity activity) {
        return isGranted(activity, Manifest.permission.CAMERA);
    }

    public static boolean hasAudioPermission(Activity activity) {
        return isGranted(activity, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestCapturePermissions(Activity activity, boolean required) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the add
        // calls below would throw UnsupportedOperationException on it.
        List<String> permissions = new ArrayList<>(Arrays.asList(getStoragePermissions()));
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        // All in one request; on API 33+ that is four permissions: images, video, camera and
        // audio.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_CODE);
    }

    public static boolean hasFirstPermission(Activity activity) {
        return hasStoragePermission(activity);
    }

    public static boolean hasSecondPermission(Activity activity) {
        return hasCameraPermission(activity);
    }

    public static boolean hasThirdPermission(Activity activity) {
        return hasAudioPermission(activity);
    }

    public static void requestPermissions(Activity activity, boolean required) {
        requestCapturePermissions(activity, required);
    }

    /**
     * Writing the app's own folders needs no permission from API 29.
     */
    public static boolean hasWritePermission(Context context) {
        // Below API 29 only the write permission is checked, not the read one.
        return Build.VERSION.SDK_INT >= 29 || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
