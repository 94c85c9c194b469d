/*
 * Band wipe as in the cut version, but inside the band the texture7 frame slides in along t: rows
 * with t at or below 1-blendAlpha are black, the rest read t+blendAlpha-1.
 */
package com.velsavex.corevideo.transition;

public class RectVShiftTransition extends ShaderTransition {

	public RectVShiftTransition() {
		super();
		transitionName="RectVTransition";
	}

	@Override
	public String getMainShader() {
		return
				"if(t <= (1.0-blendAlpha)){\n" +
				"     desTexel = vec3(0.0);\n" +
				"}else{\n" +
				"     desTexel = texture2D(inputImageTexture7, cllCoord2(s, t + blendAlpha -1.0 )).rgb;\n" +
				"}\n" +
				" if(abs(s-0.5) < blendAlpha){\n" +
				" texel=desTexel;\n" +
				"}else{\n" +
				" texel=srcTexel;\n"+
				"}\n";
	}
}
