/*
 * Grows a circle of destination from the corner (1,0). The destination slides in from the right
 * over black.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class SectorRT1Blend extends ShaderTransition {

    public SectorRT1Blend() {
        transitionName="SectorRT1";
    }

    @Override
    public String getMainShader() {
        // For s>1-blendAlpha, desTexel comes from s+blendAlpha-1, and it is black elsewhere.
        // Pixels closer than blendAlpha*1.42 to (1,0) show it. At blendAlpha 0.5 that radius is
        // 0.71. At 1 it reaches 1.42, past the farthest corner, so every pixel shows desTexel.
        return
                "if( s <= (1.0-blendAlpha) ){\n" +
                        " desTexel = vec3(0.0);\n" +
                        "}else{\n" +
                        " desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n" +
                        "}\n" +
                        "if(length(textureCoordinate-vec2(1.0, 0.0))>= blendAlpha*1.42){\n" +
                        "     texel=srcTexel;\n" +
                        "}else{\n" +
                        "     texel=desTexel;\n" +
                        "}\n";
    }

}
