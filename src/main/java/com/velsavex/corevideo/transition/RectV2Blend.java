/*
 * Closes two vertical edge bands toward the centre, showing a destination that slides down from
 * t=0 over black.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class RectV2Blend extends ShaderTransition {

    public RectV2Blend() {
        transitionName="RectV2Transition";
    }

    @Override
    public String getMainShader() {
        // For t<=blendAlpha, desTexel is resampled at 1+t-blendAlpha, so the destination's far
        // rows enter from t=0. The rest is black. Columns with |s-0.5|>=1-blendAlpha show it,
        // which begins only at blendAlpha 0.5.
        return
                "if(t <= blendAlpha){\n" +
                        " desTexel = texture2D(inputImageTexture7, cllCoord2(s, 1.0 + t - blendAlpha)).rgb;\n" +
                        "}else{\n" +
                        " desTexel = vec3(0.0);\n" +
                        "}\n" +
                        " if(abs(s-0.5) >= 1.0- blendAlpha){\n" +
                        "texel=desTexel;\n" +
                        "}else{\n" +
                        "texel=srcTexel;\n" +
                        "}\n";
    }
}
