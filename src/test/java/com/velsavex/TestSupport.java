package com.velsavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.velsavex.photoslideshow.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: the app's start and a user's way from screen to screen. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the launcher activity as Android does: the Application is up, then create through resume. */
    public static HomeActivity startHome() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    /** Clicks the view with the id and returns the intent of the activity it started. */
    public static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity an intent names, through resume, as the system would. */
    public static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Puts a media file into MediaStore as an app would: inserts a row (DISPLAY_NAME, RELATIVE_PATH such as
     * "DCIM/Camera", BUCKET_ID, DURATION) into the table (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI), then
     * writes the bytes to the file the row names (DATA). Robolectric's MediaStore names the album (BUCKET_DISPLAY_NAME)
     * after the top folder (DCIM, Pictures, Movies).
     */
    public static Uri addMedia(Uri table, String relativePath, String name, long durationMs, byte[] bytes) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.BUCKET_ID, relativePath.hashCode());
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        Uri uri = resolver.insert(table, values);
        File file = new File(dataOf(uri));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return uri;
    }

    /** The file (DATA) of a MediaStore row. */
    public static String dataOf(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Runs the main looper, frames included, until the condition holds (work on other threads posts back). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * FileProvider keeps the roots of the first test's temporary folders in a static cache; tests that share a
     * file call this first so the roots are read again for their own folders.
     */
    public static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
