/*
 * Grows a centre square, with the destination sliding in from the left. For s up to blendAlpha,
 * desTexel reads x = 1 + s - blendAlpha (0.2 at 0.4 reads 0.8); otherwise desTexel is black, and
 * the square fills the frame by 0.5.
 */
package com.velsavex.corevideo.transition;

public class RR2TransitionSampled extends ShaderTransition {

    public RR2TransitionSampled() {
        this.transitionName = "RR2Transition";
    }

    @Override
    public String getMainShader() {

        return "if( s <= blendAlpha ){\n" +
                " desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                "}else{\n"+
                " desTexel = vec3(0.0);\n"+
                "}\n" +
                "float radius= max(abs(textureCoordinate.s-0.5),abs(textureCoordinate.t-0.5));\n" +
                "if(radius<=blendAlpha){\n" +
                "\t\ttexel=desTexel;\n" +
                "}else{\n" +
                "\t\ttexel=srcTexel;\n" +
                "}\n";
    }

}
