/*
 * Supplies a GLSL body with a hard diagonal wipe that spreads desTexel from the corner at s=1,
 * t=0.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class Diagonal2Mask extends ShaderTransition {

    public Diagonal2Mask() {
        transitionName = "Diagonal2Transition";
    }

    @Override
    public String getMainShader() {
        // t-s spans -1 to 1 and the threshold blendAlpha*2.0-1.0 covers the same range. At
        // blendAlpha 0.5, every pixel with t<s, below the diagonal through (0,0) and (1,1), shows
        // desTexel.
        return
                "if(t-s<(blendAlpha*2.0-1.0)){\n" +
                        "\t\ttexel=desTexel;\n" +
                        "}else{\n" +
                        "\t\ttexel=srcTexel;\n" +
                        "}";
    }
}
