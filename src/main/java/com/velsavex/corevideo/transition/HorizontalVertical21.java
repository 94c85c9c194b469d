/*
 * Reveals the destination in the four corners, where both |s-0.5| and |t-0.5| are at least
 * 1-blendAlpha. Nothing changes before blendAlpha 0.5, and the frame is all destination only at
 * 1.0.
 */
package com.velsavex.corevideo.transition;

public class HorizontalVertical21 extends ShaderTransition {

    public HorizontalVertical21() {
        this.transitionName= "HV21";
    }


    @Override
    public String getMainShader() {
        return "if(abs(t-0.5) >= 1.0-blendAlpha && abs(s-0.5) >=  1.0-blendAlpha){\n" +
                "     texel=desTexel;\n" +
                "}else{\n" +
                "     texel=srcTexel;\n" +
                "}\n";
    }
}
