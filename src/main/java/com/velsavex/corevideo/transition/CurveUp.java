/*
 * Supplies a GLSL fragment-shader body that wipes between srcTexel and desTexel behind a wavy
 * horizontal edge, with a narrow mixed band.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class CurveUp extends ShaderTransition {
    public CurveUp(){
        transitionName="CurveUp";
    }

    @Override
    public String getMainShader() {
        // The edge offset (1.0-blendAlpha)*1.2-0.1 falls from 1.1 to -0.1, so the srcTexel region
        // below the edge (small t) shrinks toward t=0 and desTexel takes over from above.
        // cos(s*10.0) bends the edge. In the band |absV|<0.1, param mixes srcTexel toward
        // desTexel.
        return
                " float absV = cos(s*10.0) + (t- ((1.0-blendAlpha)*1.2 - 0.1))*10.0 ;\n" +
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
