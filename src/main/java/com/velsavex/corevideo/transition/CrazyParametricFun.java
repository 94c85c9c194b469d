/*
 * Builds a swirling transition as GLSL: the body warps the source image's lookup along a
 * parametric curve, then crossfades to the destination, and the helper block supplies the curve
 * constants and the two samplers.
 */
package com.velsavex.corevideo.transition;

public class CrazyParametricFun extends ShaderTransition {

    public CrazyParametricFun() {
        this.transitionName= "CrazyParametricFun";
    }


    @Override
    public String getMainShader() {
        // Dividing by vec2(1.0) leaves uv unchanged. x and y trace a curve in blendAlpha with a =
        // 4 and b = 1. The offset grows with distance from the centre and is divided by smoothness
        // 0.1, so it is multiplied by ten. The crossfade stays on the warped source until
        // blendAlpha 0.2 and reaches the destination at 1.0.
        return " vec2 uv= textureCoordinate;\n" +
                "vec2 p = uv.xy / vec2(1.0).xy;\n" +
                "  vec2 dir = p - vec2(.5);\n" +
                "  float dist = length(dir);\n" +
                "  float x = (a - b) * cos(blendAlpha) + b * cos(blendAlpha * ((a / b) - 1.) );\n" +
                "  float y = (a - b) * sin(blendAlpha) - b * sin(blendAlpha * ((a / b) - 1.));\n" +
                "  vec2 offset = dir * vec2(sin(blendAlpha  * dist * amplitude * x), sin(blendAlpha * dist * amplitude * y)) / smoothness;\n" +
                "  texel= mix(getFromColor(p + offset), getToColor(p), smoothstep(0.2, 1.0, blendAlpha));" ;

    }

    @Override
    public String getShaderFunctions() {
        // The shader body reads these constants by name, so renaming any of them here breaks
        // compilation of the body.
        return  "const float a = 4.0;\n" +
                "const float b = 1.0;\n" +
                "const float amplitude = 120.0;\n" +
                "const float smoothness= 0.1;\n" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }
}
