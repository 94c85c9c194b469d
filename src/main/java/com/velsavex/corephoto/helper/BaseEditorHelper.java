package com.velsavex.corephoto.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.support.FileNameUtil;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Shared base of the photo editor helpers; holds the editor screen it works for.
 */
public class BaseEditorHelper {
    private static final String TAG = "BaseEditorHelper";
    private static final int MAX_PHOTO_SIZE = 2048;
    protected BaseEditorActivity activity;

    public BaseEditorHelper(BaseEditorActivity activity) {
        this.activity = activity;
    }

    /**
     * Decodes the photo, halved until its longer side is at most MAX_PHOTO_SIZE.
     */
    public Bitmap loadPhoto(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PHOTO_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as a new JPEG in the output folder, which the gallery lists.
     */
    public File saveJpeg(Bitmap bitmap) {
        File file = FileNameUtil.getOutputFile(FileNameUtil.generateName() + ".jpg");
        try {
            FileNameUtil.getInstance().saveBitmap(bitmap, file.getPath(), false);
            FileNameUtil.scanFile(activity, file.getPath());
        } catch (IOException e) {
            Logger.log(TAG, "saveJpeg() " + e.getMessage());
        }
        return file;
    }
}
