/*
 * Circular wipe closing inward: desTexel covers pixels at least 1-blendAlpha from the centre, so
 * corners (0.707 away) switch at blendAlpha 0.293 and the centre only at 1.
 */
package com.velsavex.corevideo.transition;

public class RC21Transition2 extends ShaderTransition {

	public RC21Transition2() {
		super();
		transitionName="RC21Transition";
	}

	@Override
	public String getMainShader() {
		return
		" float radius=length(textureCoordinate-vec2(0.5));\n" +
			"if(radius>=1.0-blendAlpha){\n" +
			"\t\ttexel=desTexel;\n" +
			"}else{\n" +
			"\t\ttexel=srcTexel;\n" +
			"}\n";
	}
}
