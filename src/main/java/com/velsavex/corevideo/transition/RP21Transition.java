/*
 * Diamond wipe from the corners inward, with the destination wherever |s-0.5| + |t-0.5| >= 1 -
 * blendAlpha. The destination is sampled shifted along s and is black where s <= 1 - blendAlpha.
 */
package com.velsavex.corevideo.transition;

public class RP21Transition extends ShaderTransition {


    public RP21Transition() {
        transitionName = "RP21Transition";
    }

    @Override
    public String getMainShader() {
        return "if( s <= (1.0-blendAlpha) ){\n desTexel = vec3(0.0);\n}else{\n desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n}\nfloat radius= abs(textureCoordinate.s-0.5) + abs(textureCoordinate.t-0.5);\nif(radius>=1.0-blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
