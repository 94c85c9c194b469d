/*
 * Grows the destination inward from the frame edges as a square border, where max(|s-0.5|,
 * |t-0.5|) ≥ 1-blendAlpha. desTexel is resampled first: right of s = 1-blendAlpha it reads x = s +
 * blendAlpha - 1 (0.9 reads 0.6 at 0.7), and elsewhere it is black.
 */
package com.velsavex.corevideo.transition;

public class RR21Transition extends ShaderTransition {

    public RR21Transition() {
        this.transitionName= "RR21Transition";
    }


    @Override
    public String getMainShader() {
        return "if( s <= (1.0-blendAlpha) ){\n" +
                " desTexel = vec3(0.0);\n" +
                "}else{\n"+
                " desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n"+
                "}\n" +
                "float radius= max(abs(textureCoordinate.s-0.5),abs(textureCoordinate.t-0.5));\n" +
                "if(radius>= 1.0-blendAlpha){\n" +
                "\t\ttexel=desTexel;\n" +
                "}else{\n" +
                "\t\ttexel=srcTexel;\n" +
                "}\n";
    }

}
