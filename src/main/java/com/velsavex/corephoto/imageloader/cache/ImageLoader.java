/*
 * Shows thumbnails of MediaStore photos and videos, and decoded asset images, in ImageViews.
 * Decoding runs on a shared pool of two background threads and view updates run on the main
 * thread. Each request first tags the view with its key, and show() sets the bitmap only while the
 * tag still equals that key, so a recycled view keeps its newer request. display() also keeps
 * results in a per-instance memory cache, whereas the static load() never caches.
 */
package com.velsavex.corephoto.imageloader.cache;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.xcsz.module.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread. A view shows a result only while it still waits for that key
 * (views are recycled by lists).
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * Static, so every loader instance and load() share the same two threads; requests beyond two
     * wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final ContentResolver resolver;
    /**
     * sizeOf counts bitmap bytes, so the budget is an eighth of the heap limit in bytes; with a
     * 256 MB limit about 32 MB of thumbnails stay before the least recently used are evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public ImageLoader(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Shows the MediaStore thumbnail of params[1] (an ImageModel); params[0] is 0 for a photo, 1
     * for a video.
     */
    public void display(String key, Object[] params, ImageView imageView) {
        imageView.setTag(R.id.image_loader_key, key);
        Bitmap cached = cache.get(key);
        // Setting the cached value even when it is null clears whatever a recycled view showed
        // before, until the background result arrives.
        imageView.setImageBitmap(cached);
        if (cached != null) {
            return;
        }
        boolean isVideo = (Integer) params[0] == 1;
        long id = ((ImageModel) params[1]).imageId;
        executor.execute(() -> {
            Bitmap bitmap = loadThumbnail(isVideo, id);
            // A failed load is neither cached nor shown, so the view stays empty and the next
            // display() with this key tries again.
            if (bitmap != null) {
                cache.put(key, bitmap);
                show(key, bitmap, imageView);
            }
        });
    }

    /**
     * Decodes an asset (e.g. "stickers/i/1.png") with the given inSampleSize, showing placeholder
     * meanwhile.
     */
    public static void load(Activity activity, String assetPath, ImageView imageView, Bitmap placeholder, int inSampleSize) {
        imageView.setTag(R.id.image_loader_key, assetPath);
        imageView.setImageBitmap(placeholder);
        AssetManager assets = activity.getAssets();
        executor.execute(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            try (InputStream in = assets.open(assetPath)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                if (bitmap != null) {
                    show(assetPath, bitmap, imageView);
                }
            } catch (IOException e) {
                Logger.log(TAG, "load() " + assetPath + " " + e.getMessage());
            }
        });
    }

    private static void show(String key, Bitmap bitmap, ImageView imageView) {
        // Posted to the main looper because views may only be changed there; the tag is read at
        // that moment, so a later request for the same view wins.
        handler.post(() -> {
            if (key.equals(imageView.getTag(R.id.image_loader_key))) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    private Bitmap loadThumbnail(boolean isVideo, long id) {
        // From API 29 the thumbnail comes from the item's content Uri, built from the table and
        // id, at about 256 x 256; older systems use the MINI_KIND thumbnails, which take the bare
        // id.
        if (Build.VERSION.SDK_INT >= 29) {
            Uri table = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try {
                return resolver.loadThumbnail(ContentUris.withAppendedId(table, id), new Size(256, 256), null);
            } catch (IOException e) {
                Logger.log(TAG, "loadThumbnail() " + id + " " + e.getMessage());
                return null;
            }
        }
        return isVideo
                ? MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                : MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }
}
