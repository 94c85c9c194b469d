/*
 * Builds a transition with a wavy horizontal edge. The edge follows t = 1.2*blendAlpha - 0.1 -
 * cos(10s)/10: the destination lies below it and the source above it, with a narrow linear blend
 * band between them.
 */
package com.velsavex.corevideo.transition;

public class CurveDown extends ShaderTransition {

    public CurveDown() {
        this.transitionName= "CurveDown";
    }


    @Override
    public String getMainShader() {
        // At blendAlpha 0 the edge is at or below t = -0.2, so the frame is all source. At 1.0 it
        // is at or above t = 1.0, so the frame is all destination.
        return  " float absV = cos(s*10.0) + (t- (blendAlpha*1.2 - 0.1))*10.0 ;\n" +
                "float delta= 0.1;\n" +
                "if(absV< -delta){\n" +
                "\t\ttexel=desTexel;\n" +
                "}else if(absV < delta){\n" +
                " \tfloat param= (absV+delta)/(2.0*delta);\n" +
                " \ttexel= mix(desTexel, srcTexel, param);\n" +
                "}else{\n" +
                "\t\ttexel=srcTexel;\n" +
                "}";
    }

}
