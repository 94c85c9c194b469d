/*
 * Pixelating cross-fade: frames are sampled at block centres whose size peaks at blendAlpha 0.5
 * and falls to zero at both ends.
 */
package com.velsavex.corevideo.transition;

public class PixelizeTransition extends ShaderTransition {

	public PixelizeTransition() {
		super();
		transitionName = "Pixelize";
	}

	@Override
	public String getMainShader() {
		// At blendAlpha 0.5, dist is 0.5 and squareSize is 0.05, giving 20 blocks per axis; the
		// dist>0.0 test keeps uv at the ends, where squareSize is zero.
		return
		"vec2 uv= textureCoordinate;\n"+
		"float d = min(blendAlpha, 1.0 - blendAlpha);\n"+
		"float dist = steps>0 ? ceil(d * float(steps)) / float(steps) : d;\n"+
		"vec2 squareSize = 2.0 * dist / vec2(squaresMin);\n"+
		"vec2 p = dist>0.0 ? (floor(uv / squareSize) + 0.5) * squareSize : uv;\n"+
		"texel= mix(getFromColor(p), getToColor(p), blendAlpha);";
	}
	@Override
	public String getShaderFunctions() {
		return " const ivec2 squaresMin = ivec2(20); \n"+
				"const int steps = 50; \n"+

				"vec3 getFromColor(vec2 xy){\n" +
				"   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
				"} \n"+
				"vec3 getToColor(vec2 xy){\n" +
				"   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
				"} \n";

	}



}
