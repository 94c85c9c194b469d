package com.velsavex.corephoto.support;

import android.graphics.Bitmap;

public class BlurUtils {

    /**
     * Box blur, one horizontal and one vertical pass. With canReuseInBitmap the given (mutable)
     * bitmap is blurred in place and returned; otherwise a blurred copy is returned.
     */
    public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        Bitmap out = canReuseInBitmap ? bitmap : bitmap.copy(bitmap.getConfig(), true);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            blurLine(pixels, tmp, y * w, 1, w, radius);
        }
        for (int x = 0; x < w; x++) {
            blurLine(tmp, pixels, x, w, h, radius);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each ARGB channel over 2*radius+1 pixels of one row or column, repeating the edge
     * pixels beyond its ends.
     */
    private static void blurLine(int[] in, int[] out, int start, int step, int count, int radius) {
        int window = radius * 2 + 1;
        int a = 0, r = 0, g = 0, b = 0;
        for (int i = -radius; i <= radius; i++) {
            int p = in[start + clamp(i, count) * step];
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < count; i++) {
            out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
            int add = in[start + clamp(i + radius + 1, count) * step];
            int sub = in[start + clamp(i - radius, count) * step];
            a += (add >>> 24) - (sub >>> 24);
            r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
            g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
            b += (add & 0xff) - (sub & 0xff);
        }
    }

    private static int clamp(int i, int count) {
        return Math.max(0, Math.min(count - 1, i));
    }
}
