/*
 * Resolves file paths from Uris and intents, checks paths for existence, readability and
 * writability while appending the outcome to a caller's log, copies assets to files, and formats
 * byte counts for display.
 */
package com.velsavex.corephoto.support;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AssetUtils {

    /**
     * A file Uri gives its path; a content Uri gives its DATA column. Null when neither resolves.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The cursor is closed by try-with-resources; a null cursor or an empty result falls
        // through to null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider has no DATA column.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        }
        return null;
    }

    public static String getPathFromIntent(Context context, Intent data) {
        Uri uri = data.getData();
        return uri != null ? getPathFromUri(context, uri) : null;
    }

    public static boolean exists(String path, StringBuilder log) {
        // A null path counts as missing and is logged as not found:null.
        boolean exists = path != null && new File(path).exists();
        if (!exists) {
            log.append(" not found:").append(path);
        }
        return exists;
    }

    /**
     * A part file must be a readable, non-empty file.
     */
    public static boolean isValidAsset(String path, StringBuilder log) {
        File file = new File(path);
        boolean valid = file.isFile() && file.canRead() && file.length() > 0;
        if (!valid) {
            log.append(" invalid part:").append(path);
        }
        return valid;
    }

    /**
     * True when the parent folder exists (or can be made) and is writable.
     */
    public static boolean canWriteFile(String path, StringBuilder log) {
        // The absolute form keeps a bare file name from having a null parent.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        boolean canWrite = (parent.exists() || parent.mkdirs()) && parent.canWrite();
        // Logged in both cases, unlike the other checks, which log only failures.
        log.append(" canWrite:").append(canWrite);
        return canWrite;
    }

    public static void copyToFile(Context context, String assetPath, String dst) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, ending the loop; an existing dst is overwritten.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * For example 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 per unit up to TB, so 2^50 bytes gives 1024.0 TB rather than a larger
        // unit; Locale.US keeps the decimal point a dot whatever the device locale.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
