/*
 * Supplies a GLSL fragment-shader body that wipes from srcTexel to desTexel behind a wavy vertical
 * edge, with a narrow band where the two frames are mixed.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class CurveRight extends ShaderTransition {

    public CurveRight(){
        transitionName="CurveRight";
    }

    @Override
    public String getMainShader() {
        // absV is zero on the edge. The s term moves the edge from left to right as blendAlpha
        // runs 0 to 1 (its offset goes from -0.1 to 1.1), and cos(t*10.0) bends it. absV below
        // -0.1 shows desTexel and above 0.1 shows srcTexel. In between, param runs from 0 to 1, so
        // absV=0 gives an even mix.
        return
                " float absV = cos(t*10.0) + (s- (blendAlpha*1.2 - 0.1))*10.0 ;\n" +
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
