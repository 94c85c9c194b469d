/*
 * Ripple dissolve: the outgoing frame is read at an offset along the direction from the centre,
 * and desTexel is blended in by smoothstep(0.2, 1.0, blendAlpha), so before 0.2 only the rippled
 * outgoing frame shows.
 */
package com.velsavex.corevideo.transition;

public class RippleTransition extends ShaderTransition {

	public RippleTransition() {
		super();
		transitionName = "Ripple";
	}

	@Override
	public String getMainShader() {
		// At blendAlpha 0 the sine term is 0, so offset is already dir/60.
		return
				"  vec2 uv= vec2(t, s );\n" +
						"  vec2 dir = uv - vec2(.5);\n" +
						"  float dist = length(dir);\n" +
						"  vec2 offset = dir * (sin(blendAlpha * dist * amplitude - blendAlpha * speed) + .5) / 30.;\n" +
						"  srcTexel= texture2D(inputImageTexture1, cllCoord1(s+offset.x, t+offset.y)).rgb;"+
						"  desTexel= texture2D(inputImageTexture7, cllCoord2(s,t)).rgb;"+
						"  texel= mix(\n" +
						"    srcTexel,\n" +
						"    desTexel,\n" +
						"    smoothstep(0.2, 1.0, blendAlpha)\n" +
						"  );";
	}

	@Override
	public String getShaderFunctions() {
		return
				"const float amplitude = 100.0;\n" +
						"const float speed = 50.0;\n";
	}

}
