/*
 * A transition that switches from srcTexel to desTexel in ten stripes along t, each stripe filling
 * as a ramp driven by blendAlpha sweeps past.
 */
package com.velsavex.corevideo.transition;

public class WindowsVSliceTransition extends ShaderTransition {
    public WindowsVSliceTransition(){
        transitionName = "WindowsVSlice";
    }

    @Override
    public String getMainShader() {
        // At blendAlpha 0, pr is 1 and nothing switches; at 1, pr is 0 and every pixel shows
        // desTexel.
        return "float pr = smoothstep(-0.5, 0.0, t - blendAlpha * (1.0 + 0.5));\n" +
                "  float ss = step(pr, fract(10.0 * t));\n" +
                "  texel= mix(srcTexel, desTexel, ss);";
    }
}
