/*
 * Destination appears where distance from the centre is at least 1 - blendAlpha, so it shows first
 * in the corners, 0.707 away, once blendAlpha passes 0.293. It is sampled shifted along s and is
 * black where s <= 1 - blendAlpha.
 */
package com.velsavex.corevideo.transition;

public class RC21Transition extends ShaderTransition {


    public RC21Transition() {
        transitionName = "RC21Transition";
    }

    @Override
    public String getMainShader() {
        return "if( s <= (1.0-blendAlpha) ){\n desTexel = vec3(0.0);\n}else{\n desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n}\n float radius=length(textureCoordinate-vec2(0.5));\nif(radius>=1.0-blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
