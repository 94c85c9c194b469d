/*
 * Supplies a GLSL body that grows a circle of desTexel from the corner (1,0) over srcTexel.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class SectorRT1Mask extends ShaderTransition {

    public SectorRT1Mask() {
        transitionName="SectorRT1";
    }

    @Override
    public String getMainShader() {
        // The radius blendAlpha*1.42 grows from 0. At 1 it exceeds 1.414, the distance to the
        // opposite corner (0,1), so the whole frame shows desTexel. At 0.5, pixels within 0.71 of
        // (1,0) have switched.
        return
                "if(length(textureCoordinate-vec2(1.0, 0.0))>= blendAlpha*1.42){\n" +
                        "     texel=srcTexel;\n" +
                        "}else{\n" +
                        "     texel=desTexel;\n" +
                        "}\n";
    }
}
