/*
 * A transition that turns the frame about its centre while zooming in and back out, cross-fading
 * from the first input to the second. Samples that fall outside 0..1 are painted with a dark grey
 * backing colour.
 */
package com.velsavex.corevideo.transition;

public class RotateScaleTransition extends ShaderTransition {

    public RotateScaleTransition(){
        transitionName = "RotateScale";
    }

    @Override
    public String getMainShader() {
        // The angle is 2π·rotations·blendAlpha, one full turn by the end. currentScale equals
        // scale (8) at blendAlpha 0.5 and 1 at both ends, since 2·|a-0.5| runs 1→0→1. Dividing
        // dist by it zooms in, so at the midpoint a pixel 0.4 from the centre samples 0.05 away.
        return   " vec2 uv= textureCoordinate;\n" +
                "vec2 difference = uv - center;\n" +
                "  vec2 dir = normalize(difference);\n" +
                "  float dist = length(difference);\n" +
                "  \n" +
                "  float angle = 2.0 * PI * rotations * blendAlpha;\n" +
                "  \n" +
                "  float xc = cos(angle);\n" +
                "  float xs = sin(angle);\n" +
                "  \n" +
                "  float currentScale = mix(scale, 1.0, 2.0 * abs(blendAlpha - 0.5));\n" +
                "  \n" +
                "  vec2 rotatedDir = vec2(dir.x  * xc - dir.y * xs, dir.x * xs + dir.y * xc);\n" +
                "  vec2 rotatedUv = center + rotatedDir * dist / currentScale;\n" +
                "  \n" +
                "  if (rotatedUv.x < 0.0 || rotatedUv.x > 1.0 ||\n" +
                "      rotatedUv.y < 0.0 || rotatedUv.y > 1.0){\n" +
                "        texel= backColor;\n" +
                "  }else{\n" +
                "       texel= mix(getFromColor(rotatedUv), getToColor(rotatedUv), blendAlpha);" +
                "  }";
    }

    @Override
    public String getShaderFunctions() {
        // rotations sets the turns per transition, scale the peak zoom, and backColor the fill for
        // out-of-range samples; the two helpers read inputImageTexture1 and inputImageTexture7.
        return "#define PI 3.14159265359\n" +
                "const vec2 center = vec2(0.5, 0.5);\n" +
                "const float rotations = 1.0;\n" +
                "const float scale = 8.0;\n" +
                "const vec3 backColor = vec3(0.15, 0.15, 0.15);\n"
                +  "vec3 getFromColor(vec2 xy){\n"
                +  "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n"
                +  "} \n"
                +  "vec3 getToColor(vec2 xy){\n"
                +  "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n"
                +  "} \n";
    }
}
