/*
 * Builds a cross-hatched reveal as GLSL. Each pixel gets a random threshold taken from a row value
 * and a column value, plus its distance from the centre. The pixel switches to the destination
 * once blendAlpha passes that threshold, and short fades at both ends soften the start and the
 * finish.
 */
package com.velsavex.corevideo.transition;

public class CrossHatch extends ShaderTransition {

    public CrossHatch() {
        this.transitionName= "CrossHatch";
    }



    @Override
    public String getMainShader() {
        // dist is at most about 0.24, because the corner distance of 0.707 is divided by threshold
        // 3.0. The inner mix follows the step pattern. Over the first fadeEdge (0.1) of
        // blendAlpha, the pattern ramps in from 0. Over the last 0.1, it is forced to 1, so the
        // frame is fully the destination at 1.0.
        return " vec2 p= textureCoordinate;\n" +
                "float dist = distance(center, p) / threshold;\n" +
                "float r = blendAlpha - min(rand(vec2(p.y, 0.0)), rand(vec2(0.0, p.x)));\n" +
                "texel= mix(getFromColor(p), getToColor(p), mix(0.0, mix(step(dist, r), 1.0, smoothstep(1.0-fadeEdge, 1.0, blendAlpha)), smoothstep(0.0, fadeEdge, blendAlpha)));    " ;
    }

    @Override
    public String getShaderFunctions() {
        // rand is a sine hash. It reduces the dot product modulo 3.14, which keeps the sine
        // argument in [0, 3.14) before the fractional part is taken.
        return "const vec2 center = vec2(0.5);\n" +
                "const float threshold = 3.0;\n" +
                "const float fadeEdge = 0.1;\n" +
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
                "}\n";
    }
}
