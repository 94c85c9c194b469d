package com.velsavex.corephoto.support;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.xcsz.module.base.log.Logger;
import com.xcsz.module.share.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Output files go to the app's external files folder (the internal files folder when there is
 * none); work and temp files go to the cache folder. The app calls init(Context) once, before any
 * member that takes no Context.
 */
public class FileNameUtil {
    private static final String TAG = "FileNameUtil";
    private static final FileNameUtil instance = new FileNameUtil();
    private static Context context;

    public static void init(Context context) {
        FileNameUtil.context = context.getApplicationContext();
    }

    public static FileNameUtil getInstance() {
        return instance;
    }

    /**
     * A base name from the current time, e.g. "20240131_142501_123", without extension.
     */
    public static String generateName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static File getOutputDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static File getOutputFile(String name) {
        return new File(getOutputDir(context), name);
    }

    public static File getFile(String name) {
        return new File(context.getCacheDir(), name);
    }

    public static File getTempFile(String name) {
        return getFile(name);
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Deletes the rows of the file one by one (by row Uri), so a file that has no row deletes nothing.
     */
    public static void removeFromMediaStore(Context context, String path, Uri table) {
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            while (cursor.moveToNext()) {
                context.getContentResolver().delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
            }
        }
    }

    /**
     * Opens the share sheet for the file, of the type its name tells.
     */
    public static void shareFile(Activity activity, String path) {
        ShareHelper.share(activity, 0, new File(path), URLConnection.guessContentTypeFromName(path));
    }

    /**
     * Writes the bitmap as a new JPEG in the output folder, which the gallery lists; the bitmap
     * is recycled afterwards when recycle is true.
     */
    public static File saveOutputJpeg(Bitmap bitmap, boolean recycle) {
        File file = getOutputFile(generateName() + ".jpg");
        try {
            instance.saveBitmap(bitmap, file.getPath(), recycle);
            scanFile(context, file.getPath());
        } catch (IOException e) {
            Logger.log(TAG, "saveOutputJpeg() " + e.getMessage());
        }
        return file;
    }

    /**
     * A file path, or else an asset path (e.g. "thumbs/slideshow/Cube.png"); null when neither
     * decodes.
     */
    public Bitmap loadBitmap(String path) {
        if (new File(path).exists()) {
            return BitmapFactory.decodeFile(path);
        }
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.log(TAG, "loadBitmap() " + path + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes a JPEG; the bitmap is recycled afterwards when recycle is true.
     */
    public void saveBitmap(Bitmap bitmap, String path, boolean recycle) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (recycle) {
            bitmap.recycle();
        }
    }
}
