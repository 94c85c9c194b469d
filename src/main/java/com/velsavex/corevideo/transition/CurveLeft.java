/*
 * Builds a transition with a wavy vertical edge. Pixels left of s = 1.2(1-blendAlpha) - 0.1 -
 * cos(10t)/10 show the source, and pixels right of it show the destination, so the destination
 * sweeps in from the right.
 */
package com.velsavex.corevideo.transition;

public class CurveLeft extends ShaderTransition {

    public CurveLeft() {
        this.transitionName= "CurveLeft";
    }


    @Override
    public String getMainShader() {
        // The blend band covers absV in (-0.1, 0.1), which is only 0.01 wide in s because the s
        // term is multiplied by ten.
        return  " float absV = cos(t*10.0) + (s- ((1.0-blendAlpha)*1.2 - 0.1))*10.0 ;\n" +
                "float delta= 0.1;\n" +
                "if(absV< -delta){\n" +
                "\t\ttexel=srcTexel;\n" +
                "}else if(absV < delta){\n" +
                " \tfloat param= (absV+delta)/(2.0*delta);\n" +
                " \ttexel= mix(srcTexel, desTexel, param);\n" +
                "}else{\n" +
                "\t\ttexel=desTexel;\n" +
                "}";
    }
}
