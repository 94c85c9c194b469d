package com.velsavex.corephoto.gl.op.effect.background;

import android.graphics.Bitmap;

import com.velsavex.corephoto.collage.layout.CollageLayout;

import java.util.Locale;

/**
 * A collage background taken from an image or video file. It has no shader code or icon.
 */
public class BackgroundOp implements CollageLayout {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".mkv", ".webm", ".mov", ".avi", ".m4v"};

    private String path;

    public BackgroundOp(String path) {
        this.path = path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Told by the file extension.
     */
    public boolean isVideo() {
        String lower = path.toLowerCase(Locale.US);
        for (String ext : VIDEO_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public String[] getPaths() {
        return new String[]{path};
    }

    @Override
    public String getName() {
        return "background";
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }
}
