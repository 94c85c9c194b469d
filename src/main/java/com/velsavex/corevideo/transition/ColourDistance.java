/*
 * Builds a colour-distance transition as two GLSL fragments: a per-pixel body that chooses between
 * the source and destination colour, and a helper block that defines the samplers and the power
 * constant the body relies on.
 */
package com.velsavex.corevideo.transition;

public class ColourDistance extends ShaderTransition {

    public ColourDistance() {
        this.transitionName= "ColourDistance";
    }


    @Override
    public String getMainShader() {
        // Pixels whose source and destination colours lie within blendAlpha of each other switch
        // to the destination first (m becomes 1). The pow term then pushes every pixel to the
        // destination late; at blendAlpha 0.5 that term adds only 0.03125.
        return "   vec2 p= textureCoordinate;\n" +
                "  vec3 fTex = getFromColor(p);\n" +
                "  vec3 tTex = getToColor(p);\n" +
                "  float m = step(distance(fTex, tTex), blendAlpha);\n" +
                "  texel= mix(\n" +
                "    mix(fTex, tTex, m),\n" +
                "    tTex,\n" +
                "    pow(blendAlpha, power)\n" +
                "  );" ;
    }

    @Override
    public String getShaderFunctions() {
        return "const float power = 5.0;\n" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }
}
