/*
 * Supplies a GLSL body with a hard diagonal wipe that replaces srcTexel by desTexel, starting from
 * the corner where s and t are both 0.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class Diagonal1Mask extends ShaderTransition {

    public Diagonal1Mask() {
        transitionName="Diagonal1Transition";
    }

    @Override
    public String getMainShader() {
        return
                "if(t+s<(blendAlpha*2.0)){\n" +
                        "\t\ttexel=desTexel;\n" +
                        "}else{\n" +
                        "\t\ttexel=srcTexel;\n" +
                        "}";
    }
}
