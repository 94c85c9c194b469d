/*
 * Blinds along s: in each of 10 slices, desTexel shows where fract(10*s) is at least pr, which
 * falls from 1 at blendAlpha 0 to 0 at 1.
 */
package com.velsavex.corevideo.transition;

public class WindowsHSliceTransition extends ShaderTransition {

	public WindowsHSliceTransition() {
		super();
		transitionName = "WindowsHSlice";
	}

	@Override
	public String getMainShader() {
		return
		"float pr = smoothstep(-0.5, 0.0, s - blendAlpha * (1.0 + 0.5));\n" +
		"  float ss = step(pr, fract(10.0 * s));\n" +
		"  texel= mix(srcTexel, desTexel, ss);";
	}

}
