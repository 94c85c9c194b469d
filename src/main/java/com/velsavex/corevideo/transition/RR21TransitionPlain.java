/*
 * Grows the destination inward from the edges as a square border, where the larger of |s-0.5| and
 * |t-0.5| is at least 1-blendAlpha. It appears only after blendAlpha 0.5.
 */
package com.velsavex.corevideo.transition;

public class RR21TransitionPlain extends ShaderTransition {

    public RR21TransitionPlain() {
        this.transitionName= "RR21Transition";
    }



    @Override
    public String getMainShader() {
        return "float radius= max(abs(textureCoordinate.s-0.5),abs(textureCoordinate.t-0.5));\n" +
                "if(radius>= 1.0-blendAlpha){\n" +
                "\t\ttexel=desTexel;\n" +
                "}else{\n" +
                "\t\ttexel=srcTexel;\n" +
                "}\n";
    }
}
