package com.velsavex.corephoto.collage.layout;

import android.graphics.Bitmap;

/**
 * An operation of the editors: a filter, ratio, layout, transition or background. Its shader code
 * is spliced into a GlOverlay's fragment shader (functions at GLShaderConstants.FRAGMENT_GET_TEXEL_FRONT,
 * main code after FRAGMENT_GET_TEXEL_BACK, working on texel); null means no code.
 */
public interface CollageLayout {

    String[] getTextureNames();

    int getTextureCount();

    String getMainShader();

    String getShaderFunctions();

    /**
     * An asset or file path of the grid icon, or null.
     */
    String getThumbnailPath();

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
