/*
 * Grows the destination as a diamond from the centre, using the Manhattan distance |s-0.5| +
 * |t-0.5|. The corners are at distance 1.0, so the frame is covered only when blendAlpha reaches
 * 1.
 */
package com.velsavex.corevideo.transition;

public class RP2TransitionPlain extends ShaderTransition {

    public RP2TransitionPlain() {
        this.transitionName = "RP2Transition";
    }

    @Override
    public String getMainShader() {
        return
                "float radius= abs(textureCoordinate.s-0.5) + abs(textureCoordinate.t-0.5);\n" +
                        "if(radius<=blendAlpha){\n" +
                        "\t\ttexel=desTexel;\n" +
                        "}else{\n" +
                        "\t\ttexel=srcTexel;\n" +
                        "}\n";
    }
}
