/*
 * Zooms into the source centre, then crossfades to the unzoomed destination near the end.
 */
package com.velsavex.corevideo.transition;

public class SimpleZoom extends ShaderTransition {

    public SimpleZoom() {
        transitionName="SimpleZoom";
    }

    @Override
    public String getShaderFunctions() {
        // zoom pulls uv toward 0.5 by the factor 1-amount. At amount 0.5 the view is magnified
        // twice, and at amount 1 every pixel samples the centre.
        return
                "vec2 zoom(vec2 uv, float amount) {\n"+
                "  return 0.5 + ((uv - 0.5) * (1.0-amount));\t\n" +
                "}";
    }

    @Override
    public String getMainShader() {
        // zoom treats both components alike, so swapping s and t going in and swapping them back
        // gives the same result as zoom(vec2(s,t)). The zoom eases in over blendAlpha 0 to 0.8; at
        // 0.4 the amount is 0.5. The crossfade to the prefilled desTexel runs over blendAlpha 0.6
        // to 1.
        return
                "vec2 xy = zoom(vec2(t,s), smoothstep(0.0, 0.8, blendAlpha));\n"+
                "srcTexel = texture2D(inputImageTexture1, cllCoord1(xy.t, xy.s)).rgb;"+
                "texel= mix(\n" +
                "  srcTexel,\n" +
                "  desTexel,\n" +
                "  smoothstep(0.8-0.2, 1.0, blendAlpha)\n" +
                "  );";
    }
}
