/*
 * Band wipe: desTexel fills pixels within blendAlpha of s = 0.5, so the band reaches both edges at
 * blendAlpha 0.5.
 */
package com.velsavex.corevideo.transition;

public class RectVCutTransition extends ShaderTransition {

	public RectVCutTransition() {
		super();
		transitionName="RectVTransition";
	}

	@Override
	public String getMainShader() {
		return
		"if(abs(s-0.5) < blendAlpha){\n" +
		"texel=desTexel;\n" +
		"}else{\n" +
		"texel=srcTexel;\n"+
		"}\n";
	}
}
