/*
 * Wipe from s = 0: desTexel covers pixels with s below blendAlpha, e.g. the first quarter at
 * blendAlpha 0.25.
 */
package com.velsavex.corevideo.transition;

public class V2Transition extends ShaderTransition {

	public V2Transition() {
		super();
		transitionName = "V2Transition";
	}

	@Override
	public String getMainShader() {
		return
				"if(s<blendAlpha){\n" +
				"\t\ttexel=desTexel;\n" +
				"}else{\n" +
				"\t\ttexel=srcTexel;\n" +
				"}\n";
	}

}
