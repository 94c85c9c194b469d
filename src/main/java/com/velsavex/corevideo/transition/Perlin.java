/*
 * Dissolves from source to destination through a value-noise pattern. Each pixel switches when a
 * rising threshold passes its own noise value, so the destination appears in organic blobs.
 */
package com.velsavex.corevideo.transition;

public class Perlin extends ShaderTransition {

    public Perlin() {
        transitionName="Perlin";
    }

    @Override
    public String getMainShader() {
        // n is the noise over a 4-by-4 cell grid and lies in [0,1). p runs from -0.01 to 1.01. At
        // blendAlpha 0, lower is -0.02 and higher is 0, so q=1 and the source shows everywhere. At
        // blendAlpha 1, lower is 1.0, so q=0 and the destination shows. Midway, a pixel with n=0.3
        // switches once p nears 0.3, over a 0.02-wide soft band. The mix weight 1-q makes pixels
        // with low noise turn first.
        return
                "   vec2 uv= textureCoordinate;\n" +
                        "  vec3 from = getFromColor(uv);\n" +
                        "  vec3 to = getToColor(uv);\n" +
                        "  float n = noise(uv * scale);\n" +
                        "  \n" +
                        "  float p = mix(-smoothness, 1.0 + smoothness, blendAlpha);\n" +
                        "  float lower = p - smoothness;\n" +
                        "  float higher = p + smoothness;\n" +
                        "  \n" +
                        "  float q = smoothstep(lower, higher, n);\n" +
                        "  \n" +
                        "  texel= mix(\n" +
                        "    from,\n" +
                        "    to,\n" +
                        "    1.0 - q\n" +
                        "  );";
    }

    /**
     * scale sets how many noise cells span the frame, and smoothness sets half the width of the
     * soft edge. noise takes the cell's integer corner i and fractional position f, gets a rand
     * value at each of the four corners, and blends them with smoothed weights u. The result stays
     * between the corner values. The samplers read the frames through cllCoord1 and cllCoord2.
     */
    @Override
    public String getShaderFunctions() {
        return
                "const float scale = 4.0;\n" +
                "const float smoothness = 0.01;\n" +
                        "highp float rand(vec2 co)\n" +
                        "{\n" +
                        "    highp float a = 12.9898;\n" +
                        "    highp float b = 78.233;\n" +
                        "    highp float c = 43758.5453;\n" +
                        "    highp float dt= dot(co.xy ,vec2(a,b));\n" +
                        "    highp float sn= mod(dt,3.14);\n" +
                        "    return fract(sin(sn) * c);\n" +
                        "}\n" +
                        "float noise (in vec2 st) {\n" +
                        "    vec2 i = floor(st);\n" +
                        "    vec2 f = fract(st);\n" +
                        "\n" +
                        "    // Four corners in 2D of a tile\n" +
                        "    float a = rand(i);\n" +
                        "    float b = rand(i + vec2(1.0, 0.0));\n" +
                        "    float c = rand(i + vec2(0.0, 1.0));\n" +
                        "    float d = rand(i + vec2(1.0, 1.0));\n" +
                        "\n" +
                        "    // Smooth Interpolation\n" +
                        "\n" +
                        "    // Cubic Hermine Curve.  Same as SmoothStep()\n" +
                        "    vec2 u = f*f*(3.0-2.0*f);\n" +
                        "    // u = smoothstep(0.,1.,f);\n" +
                        "\n" +
                        "    // Mix 4 coorners porcentages\n" +
                        "    return mix(a, b, u.x) +\n" +
                        "            (c - a)* u.y * (1.0 - u.x) +\n" +
                        "            (d - b) * u.x * u.y;\n" +
                        "}"+
                        "vec3 getFromColor(vec2 xy){\n" +
                        "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                        "} \n" +
                        "vec3 getToColor(vec2 xy){\n" +
                        "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                        "} \n";
    }
}
