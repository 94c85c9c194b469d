/*
 * GLSL transition that masks the picture with a centred circle: the circle shrinks over the
 * source, then grows again over the destination.
 */
package com.velsavex.corevideo.transition;

public class CircleCropTransition extends ShaderTransition {


    public CircleCropTransition() {
        transitionName = "CircleCrop";
    }

    @Override
    public String getMainShader() {
        // xs is 1 at blendAlpha 0 and 1, and 0 at 0.5. e.g. at 0.25, xs is 0.5 cubed, 0.125, so
        // every pixel 0.125 or farther from the centre turns bgcolor. The y offset is scaled by
        // fW/fH before measuring.
        return "  vec2 p= textureCoordinate;\n" +
                " float dist = length((vec2(p) - 0.5) * vec2(1.0, fW/fH));\n" +
                " float xs = pow(2.0 * abs(blendAlpha - 0.5), 3.0);\n" +
                " texel = mix(\n" +
                "    blendAlpha < 0.5 ? getFromColor(p) : getToColor(p),\n" +
                "    bgcolor,\n" +
                "    step(xs, dist)\n" +
                " );";
    }

    @Override
    public String getShaderFunctions() {
        return "const vec3 bgcolor = vec3(0.0, 0.0, 0.0);\n" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }

}
