/*
 * Switches a 10 by 10 grid of cells from source to destination in random order. Every pixel in a
 * cell shares one rand value, so each cell changes as a block.
 */
package com.velsavex.corevideo.transition;

public class RandomSquares extends ShaderTransition {

    public RandomSquares() {
        this.transitionName= "RandomSquares";
    }

    @Override
    public String getMainShader() {
        // m is driven by r - 1.5*blendAlpha, so cells with a smaller random value switch earlier
        // in the transition.
        return "float r = rand(floor(vec2(10.0, 10.0) * vec2(t, s)));\n" +
                "  float m = smoothstep(0.0, -0.5, r - (blendAlpha * (1.0 + 0.5)));\n" +
                "  texel= mix(srcTexel, desTexel, m);" ;

    }

    @Override
    public String getShaderFunctions() {
        return "float rand (vec2 co) {\n" +
                "  return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 4.0);\n" +
                "}";
    }
}
