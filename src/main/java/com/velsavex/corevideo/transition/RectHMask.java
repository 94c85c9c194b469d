/*
 * Supplies a GLSL body where desTexel opens as a horizontal band centred on t=0.5.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class RectHMask extends ShaderTransition {

    public RectHMask() {
        transitionName = "RectHTransition";
    }

    @Override
    public String getMainShader() {
        // The band's half-height equals blendAlpha, so at 0.2 it covers t in (0.3,0.7). It fills
        // the frame once blendAlpha passes 0.5.
        return
                "if(abs(t-0.5) < blendAlpha){\n" +
                        "texel=desTexel;\n" +
                        "}else{\n" +
                        "texel=srcTexel;\n" +
                        "}\n";
    }

}
