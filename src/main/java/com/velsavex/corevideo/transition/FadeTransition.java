/*
 * Linear cross-fade: at blendAlpha 0.25, texel is 75% srcTexel and 25% desTexel.
 */
package com.velsavex.corevideo.transition;

public class FadeTransition extends ShaderTransition {

	public FadeTransition() {
		super();
		transitionName="FadeTransition";
	}

	@Override
	public String getMainShader() {
		return
		"texel=mix(srcTexel, desTexel, blendAlpha);\n";
	}

}
