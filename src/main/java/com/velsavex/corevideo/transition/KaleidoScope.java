/*
 * Crossfades the two frames while a kaleidoscope-folded copy of the same crossfade rises to full
 * weight at mid-transition and fades away by the end.
 */
package com.velsavex.corevideo.transition;

public class KaleidoScope extends ShaderTransition {
    public KaleidoScope() {
        transitionName="KaleidoScope";
    }

    @Override
    public String getMainShader() {
        // q keeps the plain coordinate. p is centred, then rotated by xt and folded seven times.
        // After each pass abs(mod(p,2.0)-1.0) keeps both components in [0,1]. xt grows as
        // blendAlpha^1.5, so the rotation speeds up late. The outer mix weight 1-2|blendAlpha-0.5|
        // is 0 at both ends and 1 at 0.5; at 0.25 it is 0.5.
        return
                " vec2 uv= textureCoordinate;\n" +
                        "vec2 p = uv.xy / vec2(1.0).xy;\n" +
                        "  vec2 q = p;\n" +
                        "  float xt = pow(blendAlpha, power)*speed;\n" +
                        "  p = p -0.5;\n" +
                        "  for (int i = 0; i < 7; i++) {\n" +
                        "    p = vec2(sin(xt)*p.x + cos(xt)*p.y, sin(xt)*p.y - cos(xt)*p.x);\n" +
                        "    xt += pangle;\n" +
                        "    p = abs(mod(p, 2.0) - 1.0);\n" +
                        "  }\n" +
                        "  abs(mod(p, 1.0));\n" +
                        "  texel= mix(\n" +
                        "    mix(getFromColor(q), getToColor(q), blendAlpha),\n" +
                        "    mix(getFromColor(p), getToColor(p), blendAlpha), 1.0 - 2.0*abs(blendAlpha - 0.5));";
    }

    /**
     * speed scales the start angle, pangle is added to it after each fold, and power shapes its
     * growth over time. getFromColor and getToColor sample the source and destination textures
     * through cllCoord1 and cllCoord2.
     */
    @Override
    public String getShaderFunctions() {
        return
                "const float speed = 1.0;\n" +
                "const float pangle  = 1.0;\n" +
                "const float power  = 1.5;"+
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }
}
