/*
 * The destination fills a disc of radius blendAlpha around the centre; the corners, 0.707 away,
 * switch only once blendAlpha reaches 0.707.
 */
package com.velsavex.corevideo.transition;

public class RC2Transition extends ShaderTransition {


    public RC2Transition() {
        transitionName = "RC2Transition";
    }

    @Override
    public String getMainShader() {
        return " float radius=length(textureCoordinate-vec2(0.5));\nif(radius<=blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
