/*
 * Opens a centred horizontal band that shows the destination sliding in from the left over black.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class RectHTransition extends ShaderTransition {

    public RectHTransition() {
        transitionName = "RectHTransition";
    }


    @Override
    public String getMainShader() {
        // For s<=blendAlpha, desTexel is resampled at 1+s-blendAlpha, so the destination's right
        // edge enters from the left. At blendAlpha 0.4, s=0 samples s=0.6. The rest is black. Then
        // rows within blendAlpha of t=0.5 show desTexel.
        return
                "if( s <= blendAlpha ){\n" +
                        " desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                        "}else{\n" +
                        " desTexel = vec3(0.0);\n" +
                        "}\n" +
                        "if(abs(t-0.5) < blendAlpha){\n" +
                        "texel=desTexel;\n" +
                        "}else{\n" +
                        "texel=srcTexel;\n" +
                        "}\n";
    }

}
