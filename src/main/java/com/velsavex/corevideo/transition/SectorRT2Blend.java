/*
 * Shrinks a circle of source around the corner (1,0), uncovering a destination that slides in from
 * the left over black.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class SectorRT2Blend extends ShaderTransition {

    public SectorRT2Blend() {
        transitionName="SectorRT2";
    }

    @Override
    public String getMainShader() {
        // For s<=blendAlpha, desTexel comes from 1+s-blendAlpha, and it is black beyond. srcTexel
        // stays within radius (1-blendAlpha)*1.41 of (1,0). At blendAlpha 0.5 the radius is 0.705,
        // and at 1 it is 0, leaving only desTexel.
        return
                "if( s <= blendAlpha ){\n" +
                        " desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                        "}else{\n" +
                        " desTexel = vec3(0.0);\n" +
                        "}\n" +
                        "if(length(textureCoordinate-vec2(1.0, 0.0))< (1.0-blendAlpha)*1.41){\n" +
                        "     texel=srcTexel;\n" +
                        "}else{\n" +
                        "     texel=desTexel;\n" +
                        "}\n";
    }
}
