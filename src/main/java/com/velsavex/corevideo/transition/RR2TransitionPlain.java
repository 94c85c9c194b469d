/*
 * Grows the destination as a square from the centre, using the larger of |s-0.5| and |t-0.5|. The
 * square fills the frame once blendAlpha reaches 0.5.
 */
package com.velsavex.corevideo.transition;

public class RR2TransitionPlain extends ShaderTransition {

    public RR2TransitionPlain() {
        this.transitionName = "RR2Transition";
    }



    @Override
    public String getMainShader() {
        return "float radius= max(abs(textureCoordinate.s-0.5),abs(textureCoordinate.t-0.5));\n" +
                "if(radius<=blendAlpha){\n" +
                "\t\ttexel=desTexel;\n" +
                "}else{\n" +
                "\t\ttexel=srcTexel;\n" +
                "}\n";
    }

}
