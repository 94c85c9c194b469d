/*
 * Reverse angular wipe whose desTexel is the texture7 frame shifted along s: black where s is at
 * most 1-blendAlpha, otherwise read at s+blendAlpha-1.
 */
package com.velsavex.corevideo.transition;

public class Rotate2SweepTransition extends ShaderTransition {

	public Rotate2SweepTransition() {
		super();
		transitionName="Rotate2Transition";
	}

	@Override
	public String getMainShader() {
		return
		"if( s <= (1.0-blendAlpha) ){\n" +
				" desTexel = vec3(0.0);\n" +
				"}else{\n" +
				" desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n" +
						"}\n" +
						"if(atan(t-0.5, s-0.5) >= ((1.0-blendAlpha)*2.0-1.0)*3.1415926){\n" +
						"\t\ttexel=desTexel;\n" +
						"}else{\n" +
						"\t\ttexel=srcTexel;\n" +
						"}";
	}

}
