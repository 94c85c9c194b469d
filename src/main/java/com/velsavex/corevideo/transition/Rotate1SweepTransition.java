/*
 * Same angular wipe, but desTexel inside it is the texture7 frame shifted along s, read at
 * 1+s-blendAlpha where s is at most blendAlpha and black elsewhere.
 */
package com.velsavex.corevideo.transition;

public class Rotate1SweepTransition extends ShaderTransition {

	public Rotate1SweepTransition() {
		super();
		transitionName="Rotate1Transition";
	}

	@Override
	public String getMainShader() {
		return
		"if( s <= blendAlpha ){\n" +
				" desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
				"}else{\n" +
				" desTexel = vec3(0.0);\n"+
						"}\n"+

						" if(atan(t-0.5, s-0.5)<= (blendAlpha*2.0-1.0)*3.1415926){\n" +
						"\t\ttexel=desTexel;\n" +
						"}else{\n" +
						"\t\ttexel=srcTexel;\n" +
						"}";
	}

}
