package com.velsavex.corephoto.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Decodes an image file to fit inside maxW x maxH (aspect kept); null when it is not an image.
     */
    public static Bitmap decodeBitmap(String path, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Halves the size while both sides stay at least the bound, then scales the rest.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxW
                && options.outHeight / (options.inSampleSize * 2) >= maxH) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // Mutable, so BlurUtils can blur the result in place.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float ratio = Math.min(1f * maxW / bitmap.getWidth(), 1f * maxH / bitmap.getHeight());
        return ratio < 1 ? scale(bitmap, ratio) : bitmap;
    }

    /**
     * Like decodeBitmap, but a video path gives its first frame.
     */
    public static Bitmap decodeScaled(String path, int w, int h) {
        Bitmap bitmap = decodeBitmap(path, w, h);
        return bitmap != null ? bitmap : getVideoFrame(path, w, h);
    }

    /**
     * The centre of the photo with the aspect of dst.
     */
    public static Rect getCropRect(Bitmap photo, RectF dst) {
        float scale = Math.max(dst.width() / photo.getWidth(), dst.height() / photo.getHeight());
        int w = (int) (dst.width() / scale);
        int h = (int) (dst.height() / scale);
        int left = (photo.getWidth() - w) / 2;
        int top = (photo.getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    public static Bitmap scale(Bitmap bitmap, float scale) {
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes PNG, which keeps the alpha channel.
     */
    public static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A frame of the video inside w x h; a blank w x h bitmap when no frame can be read.
     */
    public static Bitmap loadThumbnail(String videoPath, int w, int h) {
        Bitmap bitmap = getVideoFrame(videoPath, w, h);
        return bitmap != null ? bitmap : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap getVideoFrame(String path, int w, int h) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            float ratio = Math.min(1f * w / frame.getWidth(), 1f * h / frame.getHeight());
            return ratio < 1 ? scale(frame, ratio) : frame;
        } catch (RuntimeException e) {
            // setDataSource throws when the file is not a readable video.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
