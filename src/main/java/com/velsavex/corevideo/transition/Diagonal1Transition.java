/*
 * Runs the same diagonal wipe as the mask variant, but the destination slides in from the left
 * instead of sitting still, and black fills the uncovered part.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class Diagonal1Transition extends ShaderTransition {

    public Diagonal1Transition() {
        transitionName="Diagonal1Transition";
    }

    @Override
    public String getMainShader() {
        // For s<=blendAlpha, desTexel is resampled at 1+s-blendAlpha, so the right-hand strip of
        // the destination enters from the left. At blendAlpha 0.3, s=0.1 samples s=0.8. Beyond
        // that strip desTexel is black. The diagonal test s+t<2*blendAlpha then picks it or
        // srcTexel.
        return
                "if( s <= blendAlpha ){\n" +
                        " desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                        "}else{\n" +
                        " desTexel = vec3(0.0);\n" +
                        "}\n" +
                        "if(t+s<(blendAlpha*2.0)){\n" +
                        "\t\ttexel=desTexel;\n" +
                        "}else{\n" +
                        "\t\ttexel=srcTexel;\n" +
                        "}";
    }
}
