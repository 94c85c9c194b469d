/*
 * Runs the same diagonal wipe as the matching mask, while the destination slides in from the right
 * over a black background.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class Diagonal2Transition extends ShaderTransition {

    public Diagonal2Transition() {
        transitionName = "Diagonal2Transition";
    }

    @Override
    public String getMainShader() {
        // For s>1-blendAlpha, desTexel is resampled at s+blendAlpha-1, so the destination's left
        // edge enters from the right. At blendAlpha 0.3, s=0.9 samples s=0.2. Elsewhere desTexel
        // is black before the diagonal test picks between it and srcTexel.
        return
                "if( s <= (1.0-blendAlpha) ){\n" +
                        " desTexel = vec3(0.0);\n" +
                        "}else{\n" +
                        " desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n" +
                        "}\n" +
                        "if(t-s<(blendAlpha*2.0-1.0)){\n" +
                        "\t\ttexel=desTexel;\n" +
                        "}else{\n" +
                        "\t\ttexel=srcTexel;\n" +
                        "}";
    }
}
