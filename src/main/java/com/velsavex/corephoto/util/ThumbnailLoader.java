package com.velsavex.corephoto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.support.BitmapUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Reads a frame of the video off the UI thread and shows it, unless the view was rebound to
     * another path meanwhile.
     */
    public static void loadThumbnail(Context app, String path, ImageView imageView, int w, int h) {
        imageView.setTag(R.id.image_loader_key, path);
        imageView.setImageBitmap(null);
        Handler handler = new Handler(app.getMainLooper());
        executor.execute(() -> {
            Bitmap bitmap = BitmapUtils.loadThumbnail(path, w, h);
            handler.post(() -> {
                if (path.equals(imageView.getTag(R.id.image_loader_key))) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }
}
