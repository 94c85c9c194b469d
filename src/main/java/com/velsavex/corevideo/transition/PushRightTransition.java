/*
 * Push toward higher s, with the seam at s = blendAlpha: at blendAlpha 0.25, a pixel at s 0.1
 * reads texture7 at 0.85 and one at s 0.6 reads texture1 at 0.35.
 */
package com.velsavex.corevideo.transition;

public class PushRightTransition extends ShaderTransition {

    public PushRightTransition() {
        super();
        transitionName = "PushRight";
    }

    @Override
    public String getMainShader()
    {
        return
                "if(s < blendAlpha){\n" +
                " texel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                "}else{\n" +
                " texel = texture2D(inputImageTexture1, cllCoord1(s- blendAlpha, t )).rgb;\n" +
                "}\n";
    }

}
