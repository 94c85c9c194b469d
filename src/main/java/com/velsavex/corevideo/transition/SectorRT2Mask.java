/*
 * Supplies a GLSL body that shrinks a circle of srcTexel toward the corner (1,0), with desTexel
 * outside it.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class SectorRT2Mask extends ShaderTransition {

    public SectorRT2Mask() {
        transitionName="SectorRT2";
    }

    @Override
    public String getMainShader() {
        // The radius (1-blendAlpha)*1.41 falls from 1.41 to 0. At blendAlpha 0.25 it is about
        // 1.06, so only pixels farther than that from (1,0), near the corner (0,1), have switched.
        return
                "if(length(textureCoordinate-vec2(1.0, 0.0))< (1.0-blendAlpha)*1.41){\n" +
                        "     texel=srcTexel;\n" +
                        "}else{\n" +
                        "     texel=desTexel;\n" +
                        "}\n";
    }
}
