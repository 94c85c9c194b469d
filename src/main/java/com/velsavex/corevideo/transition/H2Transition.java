/*
 * Wipe where the destination covers pixels with t below blendAlpha, sampled shifted along s.
 */
package com.velsavex.corevideo.transition;

public class H2Transition extends ShaderTransition {

    public H2Transition() {
        transitionName = "H2Transition";
    }

    @Override
    public String getMainShader() {
        // e.g. at blendAlpha 0.3, s 0.1 samples s 0.8, and s above 0.3 is black.
        return "if( s <= blendAlpha ){\n desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n}else{\n desTexel = vec3(0.0);\n}\nif(t<blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
