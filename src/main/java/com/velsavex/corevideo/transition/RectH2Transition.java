/*
 * Combines the two edge bands closing in on the centre line with a destination that slides in from
 * the right over black.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class RectH2Transition extends ShaderTransition {

    public RectH2Transition() {
        transitionName="RectH2Transition";
    }

    @Override
    public String getMainShader() {
        // For s>1-blendAlpha, desTexel is resampled at s+blendAlpha-1, so the destination's left
        // edge enters from the right. Elsewhere desTexel is black. Then rows with
        // |t-0.5|>=1-blendAlpha show it. Those rows exist only once blendAlpha reaches 0.5.
        return
                "if( s <= (1.0-blendAlpha) ){\n" +
                        " desTexel = vec3(0.0);\n" +
                        "}else{\n" +
                        " desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n" +
                        "}\n" +
                        "if(abs(t-0.5) >=1.0- blendAlpha){\n" +
                        " texel=desTexel;\n" +
                        "}else{\n" +
                        " texel=srcTexel;\n" +
                        "}\n";
    }
}
