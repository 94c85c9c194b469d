/*
 * Supplies a GLSL body that shrinks a circle of srcTexel toward the corner (1,1), leaving desTexel
 * outside it.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class SectorRB2Mask extends ShaderTransition {

    public SectorRB2Mask() {
        transitionName="SectorRB2";
    }

    @Override
    public String getMainShader() {
        // The radius (1-blendAlpha)*1.41 starts close to the 1.414 distance to the opposite corner
        // and falls to 0. At blendAlpha 0.5 it is 0.705, so pixels within 0.705 of (1,1) keep the
        // source.
        return
                "if(length(textureCoordinate-vec2(1.0))< (1.0-blendAlpha)*1.41){\n" +
                        "     texel=srcTexel;\n" +
                        "}else{\n" +
                        "     texel=desTexel;\n" +
                        "}\n";
    }
}
