/*
 * Angular wipe in the opposite sense: desTexel shows where atan(t-0.5, s-0.5) is at least a limit
 * falling from π to -π; at blendAlpha 0.5 it covers t of 0.5 and above.
 */
package com.velsavex.corevideo.transition;

public class Rotate2CutTransition extends ShaderTransition {

	public Rotate2CutTransition() {
		super();
		transitionName="Rotate2Transition";
	}

	@Override
	public String getMainShader() {
		return
		"if(atan(t-0.5, s-0.5) >= ((1.0-blendAlpha)*2.0-1.0)*3.1415926){\n" +
				"\t\ttexel=desTexel;\n" +
				"}else{\n" +
				"\t\ttexel=srcTexel;\n" +
				"}";
	}

}
