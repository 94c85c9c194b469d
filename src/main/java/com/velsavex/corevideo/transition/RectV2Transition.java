/*
 * Supplies a GLSL body where desTexel spreads in two bands from the left and right edges toward
 * the vertical centre line.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class RectV2Transition extends ShaderTransition {

    public RectV2Transition() {
        transitionName="RectV2Transition";
    }

    @Override
    public String getMainShader() {
        // abs(s-0.5) is at most 0.5, so the bands appear only after blendAlpha reaches 0.5. At
        // 0.75 they cover s<=0.25 and s>=0.75. At 1 they cover the whole frame.
        return
                "if(abs(s-0.5) >= 1.0- blendAlpha){\n" +
                        "texel=desTexel;\n" +
                        "}else{\n" +
                        "texel=srcTexel;\n" +
                        "}\n";
    }
}
