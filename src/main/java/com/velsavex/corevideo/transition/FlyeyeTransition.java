/*
 * Displaces both frames by a cosine/sine grid while cross-fading, and samples the outgoing frame
 * at three offsets for r, g and b, which splits its colours.
 */
package com.velsavex.corevideo.transition;

public class FlyeyeTransition extends ShaderTransition {

	public FlyeyeTransition() {
		super();
		transitionName = "Flyeye";
	}

	@Override
	public String getMainShader() {
		// The outgoing offset grows with blendAlpha and the incoming one with inv, so each frame
		// is undistorted at its own end of the transition.
		return
		"vec2 p = textureCoordinate;\n"+
		"float inv = 1. - blendAlpha;\n" +
		"  vec2 disp = size*vec2(cos(zoom*p.x), sin(zoom*p.y));\n" +
		"  vec3 texTo = getToColor(p + inv*disp);\n" +
		"  vec3 texFrom = vec3(\n" +
		"    getFromColor(p + blendAlpha*disp*(1.0 - colorSeparation)).r,\n" +
		"    getFromColor(p + blendAlpha*disp).g,\n" +
		"    getFromColor(p + blendAlpha*disp*(1.0 + colorSeparation)).b\n" +
		"    );\n" +
		"  texel= texTo*blendAlpha + texFrom*inv;";
	}

	@Override
	public String getShaderFunctions() {
		// Red and blue offsets are 0.7 and 1.3 times green's.
		return
		"const float size = 0.04;\n" +
		"const float zoom = 50.0;\n" +
		"const float colorSeparation = 0.3;\n"+
		"vec3 getFromColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
		"} \n"+
		"vec3 getToColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
		"} \n";
	
	}

}
