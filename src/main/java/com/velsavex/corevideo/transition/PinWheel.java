/*
 * Reveals the destination in eight pinwheel sectors around the frame centre. Each sector is filled
 * by a sweeping angular edge.
 */
package com.velsavex.corevideo.transition;

public class PinWheel extends ShaderTransition {

    public PinWheel() {
        transitionName="PinWheel";
    }

    @Override
    public String getShaderFunctions() {
        return
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }

    @Override
    public String getMainShader() {
        // circPos is the pixel's angle about the centre, shifted by 2*blendAlpha, and modPos is
        // that angle within each 0.785-radian sector. A pixel shows the destination only where
        // blendAlpha>modPos, because step(signed,0.5) is 1 when signed is 0 or -1. At blendAlpha 0
        // every pixel shows the source. From about 0.785 on, every pixel shows the destination.
        return
                " vec2 uv= textureCoordinate;\n" +
                        "vec2 p = uv.xy / vec2(1.0).xy;\n" +
                        "  float circPos = atan(p.y - 0.5, p.x - 0.5) + blendAlpha * 2.0;//speed=2.0\n" +
                        "  float modPos = mod(circPos, 3.1415 / 4.);\n" +
                        "  float signed = sign(blendAlpha - modPos);\n" +
                        "  texel= mix(getToColor(p), getFromColor(p), step(signed, 0.5));";
    }
}
