/*
 * Angular wipe about the centre: desTexel shows where atan(t-0.5, s-0.5) is at most a limit rising
 * from -π to π; at blendAlpha 0.5 it covers t below 0.5.
 */
package com.velsavex.corevideo.transition;

public class Rotate1CutTransition extends ShaderTransition {

	public Rotate1CutTransition() {
		super();
		transitionName="Rotate1Transition";
	}

	@Override
	public String getMainShader() {
		return
				"if(atan(t-0.5, s-0.5)<= (blendAlpha*2.0-1.0)*3.1415926){\n" +
				"\t\ttexel=desTexel;\n" +
				"}else{\n" +
				"\t\ttexel=srcTexel;\n" +
				"}";
	}

}
