/*
 * Sweeps a soft diagonal front across the frame: the source is magnified toward the centre and
 * fades out while the destination grows out of the centre and fades in.
 */
package com.velsavex.corevideo.transition;

public class DirectionalWarp extends ShaderTransition {

    public DirectionalWarp() {
        transitionName="DirectionalWarp";
    }

    @Override
    public String getMainShader() {
        // v becomes (-0.5, 0.5) and d becomes 0, so the front depends on 0.5*(t-s). At blendAlpha
        // 0 the smoothstep argument lies in [0,1], so m=0 and the source shows unscaled. At
        // blendAlpha 1 the argument is at most -0.5, so m=1 and the destination shows unscaled.
        // xy1 shrinks source coordinates by 1-m and xy2 scales destination ones by m, so both are
        // sampled here and not prefilled.
        return
                "vec2 uv =vec2(s, t);\n" +
                "vec2 v = normalize(vec2(-1.0, 1.0));\n" +
                "  v /= abs(v.x) + abs(v.y);\n" +
                "  float d = v.x * center.x + v.y * center.y;\n" +
                "  float m = 1.0 - smoothstep(-smoothness, 0.0, v.x * uv.x + v.y * uv.y - (d - 0.5 + blendAlpha * (1.0 + smoothness)));\n" +
                "  vec2 xy1= (uv - 0.5) * (1.0 - m) + 0.5;\n" +
                "  vec2 xy2= (uv - 0.5) * m + 0.5;\n" +
                "  srcTexel = texture2D(inputImageTexture1, cllCoord1(xy1.s,xy1.t)).rgb;\n" +
                "  desTexel = texture2D(inputImageTexture7, cllCoord2(xy2.s,xy2.t)).rgb;\n" +
                "  texel= mix(srcTexel, desTexel, m);";
    }

    /**
     * smoothness sets the width of the soft front and stretches the sweep by 1+smoothness so that
     * it ends past the far corner. center sets the point the front passes through at
     * mid-transition.
     */
    @Override
    public String getShaderFunctions() {
        return
                "const float smoothness = 0.5;\n" +
                "const vec2 center = vec2(0.5, 0.5);\n";
    }
}
