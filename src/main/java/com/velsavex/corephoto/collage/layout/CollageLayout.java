package com.velsavex.corephoto.collage.layout;

import android.graphics.Bitmap;

/**
 * An operation of the editors: a filter, ratio, layout, transition or background. Its shader code
 * is spliced into a GlOverlay's fragment shader (functions at GLShaderConstants.FRAGMENT_GET_TEXEL_FRONT,
 * main code after FRAGMENT_GET_TEXEL_BACK, working on texel); null means no code, the default.
 */
public interface CollageLayout {

    default String[] getTextureNames() {
        return new String[0];
    }

    default int getTextureCount() {
        return 0;
    }

    default String getMainShader() {
        return null;
    }

    default String getShaderFunctions() {
        return null;
    }

    /**
     * An asset or file path of the grid icon, or null.
     */
    default String getThumbnailPath() {
        return null;
    }

    String getName();

    /**
     * The grid icon when there is no thumbnail path.
     */
    Bitmap getThumbnail();

    /**
     * The icon path FragmentGrid loads; null makes it use getThumbnail().
     */
    default String getPath() {
        return getThumbnailPath();
    }
}
