/*
 * GLSL transition where the destination opens from the centre outward in a soft-edged circle.
 */
package com.velsavex.corevideo.transition;

public class CircleOpenTransition extends ShaderTransition {


    public CircleOpenTransition() {
        transitionName = "CircleOpen";
    }

    @Override
    public String getMainShader() {
        // Scaling by 1.414… makes a corner, 0.707 away, measure 1.0. At x = 1 that gives 1.0 - 1.3
        // = -0.3, so m is 0 and even the corners show the destination.
        return "float x = blendAlpha;\n" +
                "  float m = smoothstep(-0.3, 0.0, 1.414213562373*distance(vec2(0.5, 0.5), vec2(t, s)) - x*(1.+0.3));\n" +
                "  texel= mix(srcTexel, desTexel, 1.0-m);";
    }

}
