/*
 * Push toward lower s: pixels with s under 1-blendAlpha read texture1 at s+blendAlpha, the rest
 * read texture7 at s-1+blendAlpha, so both frames move together.
 */
package com.velsavex.corevideo.transition;

public class PushLeftTransition extends ShaderTransition {

	public PushLeftTransition() {
		super();
		transitionName = "PushLeft";
	}

	@Override
	public String getMainShader() {
		return
				"if(s < (1.0-blendAlpha)){\n" +
				" texel = texture2D(inputImageTexture1, cllCoord1(s + blendAlpha, t)).rgb;\n" +
				"}else{\n" +
				" texel = texture2D(inputImageTexture7, cllCoord2(s- 1.0 + blendAlpha, t )).rgb;\n" +
				"}\n";
	}

}
