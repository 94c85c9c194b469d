/*
 * A transition in which a circle centred on the frame grows with blendAlpha, showing the second
 * image inside it and the first outside.
 */
package com.velsavex.corevideo.transition;

public class RC2Transition2 extends ShaderTransition {

    public RC2Transition2(){
        transitionName = "RC2Transition";
    }

    @Override
    public String getMainShader() {
        // desTexel reads the second texture at x = 1+s-blendAlpha, so at blendAlpha 0.3 column
        // s=0.3 reads x=1.0. Where s exceeds blendAlpha inside the circle, the result is black.
        return "if( s <= blendAlpha ){\n" +
                " desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                "}else{\n" +
                " desTexel = vec3(0.0);\n" +
                "}\n" +
                " float radius=length(textureCoordinate-vec2(0.5));\n" +
                "if(radius<=blendAlpha){\n" +
                "\t\ttexel=desTexel;\n" +
                "}else{\n" +
                "\t\ttexel=srcTexel;\n" +
                "}\n";
    }
}
