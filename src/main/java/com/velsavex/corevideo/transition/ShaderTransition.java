/*
 * Base transition with no extra textures, no shader code, no name and no thumbnail bitmap. The
 * subclasses set transitionName and override getMainShader, and some also override
 * getShaderFunctions.
 */
package com.velsavex.corevideo.transition;

import android.graphics.Bitmap;

public class ShaderTransition implements Transition {

    protected String transitionName;

    @Override
    public String[] getTextureNames() {
        return new String[0];
    }

    @Override
    public int getTextureCount() {
        return 0;
    }

    @Override
    public String getMainShader() {
        return null;
    }

    @Override
    public String getShaderFunctions() {
        return null;
    }

    @Override
    public String getThumbnailPath() {
        // e.g. CircleCrop gives thumbs/slideshow/CircleCrop.png; classes that share a
        // transitionName, such as the two H22 variants, get the same path.
        return "thumbs/slideshow/" + transitionName + ".png";
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }
}
