/*
 * Wind wipe: each row gets a random shift from rand of its y, so the boundary between srcTexel and
 * desTexel is ragged across rows and moves along x.
 */
package com.velsavex.corevideo.transition;

public class WindTransition extends ShaderTransition {

	public WindTransition() {
		super();
		transitionName = "Wind";
	}

	@Override
	public String getMainShader() {
		// The smoothstep argument is at least 0 everywhere at blendAlpha 0, and below -size (-0.2)
		// everywhere at 1.
		return
		"  vec2 uv= textureCoordinate;\n"+
		" float r = rand(vec2(0, uv.y));\n" +
		"  float m = smoothstep(0.0, -size, uv.x*(1.0-size) + size*r - (blendAlpha * (1.0 + size)));\n" +
		"  texel= mix(\n" +
		"    srcTexel,\n" +
		"    desTexel,\n" +
		"    m\n" +
		"  );";
	}

	@Override
	public String getShaderFunctions() {
		return
		"const float size = 0.2;\n"+
		"highp float rand(vec2 co)\n" +
		"{\n" +
		"    highp float a = 12.9898;\n" +
		"    highp float b = 78.233;\n" +
		"    highp float c = 43758.5453;\n" +
		"    highp float dt= dot(co.xy ,vec2(a,b));\n" +
		"    highp float sn= mod(dt,3.14);\n" +
		"    return fract(sin(sn) * c);\n" +
		"}\n";

	}



}
