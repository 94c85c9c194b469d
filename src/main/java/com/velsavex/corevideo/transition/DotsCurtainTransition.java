/*
 * Dot-grid reveal over 20 cells per axis: a pixel shows desTexel inside its cell's dot, whose
 * radius is blendAlpha divided by the pixel's distance from (0,0), so that corner fills first.
 */
package com.velsavex.corevideo.transition;

public class DotsCurtainTransition extends ShaderTransition {

    public DotsCurtainTransition() {
        super();
        transitionName = "DotsCurtain";
    }

    @Override
    public String getMainShader()
    {
        return
        "vec2 uv= vec2(s,t);\n" +
        "bool nextImage = distance(fract(uv * 20.0), vec2(0.5)) < ( blendAlpha / distance(uv, vec2(0.0)));\n" +
        "texel= nextImage ? desTexel: srcTexel;";
    }

}
