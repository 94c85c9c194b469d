package com.velsavex.corephoto.gl.overlay;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;

/**
 * A sticker or picture overlay: the image at path (a file or an asset such as stickers/...),
 * drawn at its own size until scaled.
 */
public class ImageOverlay extends GlOverlay {

    public ImageOverlay(String path, int type) {
        super(path, type);
    }
}
