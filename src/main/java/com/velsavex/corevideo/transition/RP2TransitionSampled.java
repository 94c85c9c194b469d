/*
 * Uses the same centre diamond, but first replaces desTexel. For s up to blendAlpha, it samples
 * the destination at x = 1 + s - blendAlpha, so the image slides in from the left; for example, at
 * 0.3 a pixel at s = 0.1 reads x = 0.8. Otherwise it uses black.
 */
package com.velsavex.corevideo.transition;

public class RP2TransitionSampled extends ShaderTransition {

    public RP2TransitionSampled() {
        this.transitionName= "RP2Transition";
    }


    @Override
    public String getMainShader() {
        return "if( s <= blendAlpha ){\n" +
                " desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                "}else{\n"+
                " desTexel = vec3(0.0);\n"+
                "}\n" +
                "float radius= abs(textureCoordinate.s-0.5) + abs(textureCoordinate.t-0.5);\n" +
                "if(radius<=blendAlpha){\n" +
                "\t\ttexel=desTexel;\n" +
                "}else{\n" +
                "\t\ttexel=srcTexel;\n" +
                "}\n";
    }

}
