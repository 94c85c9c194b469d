/*
 * Wipe from s = 1: desTexel covers pixels with s above 1-blendAlpha, e.g. the last quarter at
 * blendAlpha 0.25.
 */
package com.velsavex.corevideo.transition;

public class V22Transition extends ShaderTransition {

	public V22Transition() {
		super();
		transitionName = "V22Transition";
	}

	@Override
	public String getMainShader() {
		return
				"if(s>1.0-blendAlpha){\n" +
				"\t\ttexel=desTexel;\n" +
				"}else{\n" +
				"\t\ttexel=srcTexel;\n" +
				"}\n";
	}

}
