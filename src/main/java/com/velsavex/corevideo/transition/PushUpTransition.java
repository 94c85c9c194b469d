/*
 * Push toward lower t, with the seam at t = 1-blendAlpha: at blendAlpha 0.4, t 0.8 reads texture7
 * at 0.2 and t 0.3 reads texture1 at 0.7.
 */
package com.velsavex.corevideo.transition;

public class PushUpTransition extends ShaderTransition {

    public PushUpTransition() {
        super();
        transitionName = "PushUp";
    }

    @Override
    public String getMainShader()
    {
        return
        "if(t < (1.0-blendAlpha)){\n" +
        " texel = texture2D(inputImageTexture1, cllCoord1(s, t+blendAlpha)).rgb;\n" +
        "}else{\n" +
        " texel = texture2D(inputImageTexture7, cllCoord2(s, t + blendAlpha -1.0 )).rgb;\n" +
        "}\n";
    }

}
