/*
 * Builds a heart-shaped reveal as GLSL. The destination shows inside a heart centred at (0.5, 0.4)
 * that grows with blendAlpha, and the source shows outside it.
 */
package com.velsavex.corevideo.transition;

public class Heart extends ShaderTransition {

    public Heart() {
        this.transitionName= "Heart";
    }


    @Override
    public String getMainShader() {
        // t is flipped before the test, so the heart is upright in the flipped coordinates.
        return "vec2 uv= textureCoordinate;\n" +
                "texel= mix(\n" +
                "    getFromColor(uv),\n" +
                "    getToColor(uv),\n" +
                "    inHeart(vec2(uv.s, 1.0-uv.t), vec2(0.5, 0.4), blendAlpha)\n" +
                "  );";
    }

    @Override
    public String getShaderFunctions() {
        // inHeart applies the implicit heart inequality to p scaled by 1.6*size, and returns 1
        // inside the heart. The early return for a size of 0 avoids dividing by zero at the start.
        return "float inHeart (vec2 p, vec2 center, float size) {\n" +
                "  if (size==0.0) return 0.0;\n" +
                "  vec2 o = (p-center)/(1.6*size);\n" +
                "  float a = o.x*o.x+o.y*o.y-0.3;\n" +
                "  return step(a*a*a, o.x*o.x*o.y*o.y*o.y);\n" +
                "}" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }
}
