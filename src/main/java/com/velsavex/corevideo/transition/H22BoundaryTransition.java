/*
 * Hard-edged wipe where the destination covers pixels with t above 1 - blendAlpha.
 */
package com.velsavex.corevideo.transition;

public class H22BoundaryTransition extends ShaderTransition {

    public H22BoundaryTransition() {
        transitionName = "H22Transition";
    }

    @Override
    public String getMainShader() {
        // The destination is shifted along s; e.g. at blendAlpha 0.25, s 0.9 samples s 0.15, and s
        // up to 0.75 is black.
        return "if( s <= (1.0-blendAlpha) ){\n desTexel = vec3(0.0);\n}else{\n desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n}\nif(t>1.0-blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
