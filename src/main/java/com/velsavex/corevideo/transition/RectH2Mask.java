/*
 * Supplies a GLSL body where desTexel spreads in two bands from the top and bottom edges toward
 * the horizontal centre line.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class RectH2Mask extends ShaderTransition {

    public RectH2Mask() {
        transitionName="RectH2Transition";
    }

    @Override
    public String getMainShader() {
        // abs(t-0.5) is at most 0.5, so nothing changes until blendAlpha reaches 0.5. At 0.75,
        // rows with t<=0.25 or t>=0.75 show desTexel. At 1, every row shows desTexel.
        return
                "if(abs(t-0.5) >=1.0- blendAlpha){\n" +
                        " texel=desTexel;\n" +
                        "}else{\n" +
                        " texel=srcTexel;\n" +
                        "}\n";
    }
}
