/*
 * Push along t: rows with t below blendAlpha read the texture7 frame at t+1-blendAlpha, the rest
 * read texture1 at t-blendAlpha, so the seam sits at t = blendAlpha.
 */
package com.velsavex.corevideo.transition;

public class PushDownTransition extends ShaderTransition {

	public PushDownTransition() {
		super();
		transitionName = "PushDown";
	}

	@Override
	public String getMainShader() {
		return
		"if(t < blendAlpha){\n" +
				" texel = texture2D(inputImageTexture7, cllCoord2(s, 1.0+t-blendAlpha)).rgb;\n" +
				"}else{\n" +
				" texel = texture2D(inputImageTexture1, cllCoord1(s, t - blendAlpha)).rgb;\n" +
				"}\n";
	}

}
