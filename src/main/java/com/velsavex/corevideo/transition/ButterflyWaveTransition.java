/*
 * GLSL transition that blends from the first input to the second through a butterfly-shaped
 * displacement field, with red and blue offset differently on the outgoing image.
 */
package com.velsavex.corevideo.transition;

public class ButterflyWaveTransition extends ShaderTransition {


    public ButterflyWaveTransition() {
        transitionName = "ButterflyWaveScrawler";
    }

    @Override
    public String getMainShader() {
        // At blendAlpha 0, inv is 1 and the source is sampled at p with no offset, so the output
        // is exactly the source; at 1 the destination is sampled undisplaced and fully weighted.
        // In between, the source is pushed by blendAlpha*disp and the destination by inv*disp. Red
        // and blue use 0.7 and 1.3 times the source push because colorSeparation is 0.3.
        return " vec2 uv= textureCoordinate;\n" +
                "vec2 p = uv.xy / vec2(1.0).xy;\n" +
                "  float inv = 1. - blendAlpha;\n" +
                "  vec2 dir = p - vec2(.5);\n" +
                "  float dist = length(dir);\n" +
                "  float disp = compute(p, blendAlpha, vec2(0.5, 0.5)) ;\n" +
                "  vec3 texTo = getToColor(p + inv*disp);\n" +
                "  vec3 texFrom = vec3(\n" +
                "  getFromColor(p + blendAlpha*disp*(1.0 - colorSeparation)).r,\n" + // r
                "  getFromColor(p + blendAlpha*disp).g,\n" + // g
                "  getFromColor(p + blendAlpha*disp*(1.0 + colorSeparation)).b\n" + // b
                "  );\n" +
                "  texel= texTo*blendAlpha + texFrom*inv;";
    }

    @Override
    public String getShaderFunctions() {
        // compute() uses o only through o.x, its dot with the horizontal vector, so the
        // displacement varies along x alone. At blendAlpha 0, sin(0) makes o equal to -center at
        // every pixel.
        return "const float amplitude = 1.0;\n" +
                "const float waves = 30.0;\n" +
                "const float colorSeparation = 0.3;\n" +
                "float PI = 3.14159265358979323846264;\n" +
                "float compute(vec2 p, float blendAlpha, vec2 center) {\n" +
                "vec2 o = p*sin(blendAlpha * amplitude)-center;\n" +
                "// horizontal vector\n" +
                "vec2 h = vec2(1., 0.);\n" +
                "// butterfly polar function (don't ask me why this one :))\n" +
                "float theta = acos(dot(o, h)) * waves;\n" +
                "return (exp(cos(theta)) - 2.*cos(4.*theta) + pow(sin((2.*theta - PI) / 24.), 5.)) / 10.;\n" +
                "}" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }


}
