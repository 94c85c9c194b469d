/*
 * Builds a zoom-blur crossfade as GLSL. Per pixel, the body averages 41 samples taken along the
 * line toward a moving centre. Each sample is a crossfade of the two images. The helper block
 * provides the easing curves that drive the centre, the blur length and the dissolve amount, and a
 * hash that jitters the sample positions.
 */
package com.velsavex.corevideo.transition;

public class CrossZoom extends ShaderTransition {

    public CrossZoom() {
        this.transitionName= "CrossZoom";
    }

    @Override
    public String getMainShader() {
        // Worked values with the easing calls below: the centre x is 0.25 + 0.5*blendAlpha, so it
        // moves from 0.25 to 0.75. The dissolve is 0.0156 at 0.25, 0.5 at 0.5 and 1.0 at 1.0. The
        // blur strength is 0.2 at 0.25, peaks at 0.4 at 0.5, and is back to 0 at 1.0. The weight
        // 4p(1-p) favours samples halfway to the centre, and dividing by total normalises the sum.
        return  " vec2 uv= textureCoordinate;\n" +
                "vec2 texCoord = uv.xy / vec2(1.0).xy;\n" +
                "\n" +
                "    // Linear interpolate center across center half of the image\n" +
                "    vec2 center = vec2(Linear_ease(0.25, 0.5, 1.0, blendAlpha), 0.5);\n" +
                "    float dissolve = Exponential_easeInOut(0.0, 1.0, 1.0, blendAlpha);\n" +
                "\n" +
                "    // Mirrored sinusoidal loop. 0->strength then strength->0\n" +
                "    float strength = Sinusoidal_easeInOut(0.0, strength, 0.5, blendAlpha);\n" +
                "\n" +
                "    vec3 color = vec3(0.0);\n" +
                "    float total = 0.0;\n" +
                "    vec2 toCenter = center - texCoord;\n" +
                "\n" +
                "    /* randomize the lookup values to hide the fixed number of samples */\n" +
                "    float offset = rand(uv);\n" +
                "\n" +
                "    for (float t = 0.0; t <= 40.0; t++) {\n" +
                "        float percent = (t + offset) / 40.0;\n" +
                "        float weight = 4.0 * (percent - percent * percent);\n" +
                "        color += crossFade(texCoord + toCenter * percent * strength, dissolve) * weight;\n" +
                "        total += weight;\n" +
                "    }\n" +
                "    texel= color / total;";
    }

    @Override
    public String getShaderFunctions() {
        // The easing functions take a begin value, a change and a duration. Exponential_easeInOut
        // returns the exact end values at time 0 and at time equal to the duration. Between those,
        // it doubles the time against half the duration and uses one exponential branch on each
        // side of 1.0. crossFade samples both images at the same shifted coordinate, so the blur
        // applies to the source and destination alike.
        return "\n" +
                "const float strength = 0.4;\n" +
                "const float PI = 3.141592653589793;\n" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "highp float rand(vec2 co)\n" +
                "{\n" +
                "    highp float a = 12.9898;\n" +
                "    highp float b = 78.233;\n" +
                "    highp float c = 43758.5453;\n" +
                "    highp float dt= dot(co.xy ,vec2(a,b));\n" +
                "    highp float sn= mod(dt,3.14);\n" +
                "    return fract(sin(sn) * c);\n" +
                "}\n" +
                "\n" +
                "float Linear_ease(in float begin, in float change, in float durationUs, in float time) {\n" +
                "    return change * time / durationUs + begin;\n" +
                "}\n" +
                "\n" +
                "float Exponential_easeInOut(in float begin, in float change, in float durationUs, in float time) {\n" +
                "    if (time == 0.0)\n" +
                "        return begin;\n" +
                "    else if (time == durationUs)\n" +
                "        return begin + change;\n" +
                "    time = time / (durationUs / 2.0);\n" +
                "    if (time < 1.0)\n" +
                "        return change / 2.0 * pow(2.0, 10.0 * (time - 1.0)) + begin;\n" +
                "    return change / 2.0 * (-pow(2.0, -10.0 * (time - 1.0)) + 2.0) + begin;\n" +
                "}\n" +
                "\n" +
                "float Sinusoidal_easeInOut(in float begin, in float change, in float durationUs, in float time) {\n" +
                "    return -change / 2.0 * (cos(PI * time / durationUs) - 1.0) + begin;\n" +
                "}\n" +
                "\n" +
                "vec3 crossFade(in vec2 uv, in float dissolve) {\n" +
                "    return mix(getFromColor(uv).rgb, getToColor(uv).rgb, dissolve);\n" +
                "}";
    }
}
