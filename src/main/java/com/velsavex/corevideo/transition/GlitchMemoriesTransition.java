/*
 * Builds a transition whose fragment body cross-fades the two inputs, offsetting red, green and
 * blue by different amounts driven by blendAlpha, so the colour split fades as blendAlpha nears 1.
 */
package com.velsavex.corevideo.transition;

public class GlitchMemoriesTransition extends ShaderTransition {

    public GlitchMemoriesTransition(){
        transitionName = "GlitchMemories";
    }

    @Override
    public String getMainShader() {
        // dist is zero at blendAlpha 0 and shrinks with 1-blendAlpha. Red, green and blue sample
        // at 0.2, 0.3 and 0.5 times dist, so blue shifts most. At blendAlpha 0.5 with fract-0.5 =
        // 0.4, dist is 0.4*0.3*0.5 = 0.06.
        return  " vec2 p = textureCoordinate;\n" +
                "vec2 block = floor(p.xy / vec2(16));\n" +
                "  vec2 uv_noise = block / vec2(64);\n" +
                "  uv_noise += floor(vec2(blendAlpha) * vec2(1200.0, 3500.0)) / vec2(64);\n" +
                "  vec2 dist = blendAlpha > 0.0 ? (fract(uv_noise) - 0.5) * 0.3 *(1.0 -blendAlpha) : vec2(0.0);\n" +
                "  vec2 red = p + dist * 0.2;\n" +
                "  vec2 green = p + dist * .3;\n" +
                "  vec2 blue = p + dist * .5;\n\n" +

                "  texel= vec3(mix(getFromColor(red), getToColor(red), blendAlpha).r," +
                "mix(getFromColor(green), getToColor(green), blendAlpha).g," +
                "mix(getFromColor(blue), getToColor(blue), blendAlpha).b);";
    }

    @Override
    public String getShaderFunctions() {
        // getFromColor reads inputImageTexture1 through cllCoord1, and getToColor reads
        // inputImageTexture7 through cllCoord2; mix at blendAlpha 0 shows the first and at 1 the
        // second.
        return "vec3 getFromColor(vec2 xy){\n"
                +  "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n"
                +  "} \n"
                +  "vec3 getToColor(vec2 xy){\n"
                +  "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n"
                +  "} \n";
    }
}
