/*
 * Keeps the source only in the four corners, where both |s-0.5| and |t-0.5| are at least
 * blendAlpha. The corners shrink as blendAlpha grows, and above 0.5 the frame is all destination.
 */
package com.velsavex.corevideo.transition;

public class HorizontalVertical22 extends ShaderTransition {

    public HorizontalVertical22() {
        this.transitionName= "HV22";
    }


    @Override
    public String getMainShader() {
        return "if(abs(t-0.5) >= blendAlpha && abs(s-0.5) >=  blendAlpha){\n" +
                "     texel=srcTexel;\n" +
                "}else{\n" +
                "     texel=desTexel;\n" +
                "}\n";
    }
}
