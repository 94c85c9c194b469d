/*
 * Builds a door-opening transition. The source splits down the middle and each half slides outward
 * with a perspective squeeze, revealing the destination, which zooms from a third of its size up
 * to full frame. Pixels covered by neither show a faded mirror of the destination, or black.
 */
package com.velsavex.corevideo.transition;

public class DoorWay extends ShaderTransition {

    public DoorWay() {
        transitionName="DoorWay";
    }

    /**
     * inBounds is strict, so coordinates exactly 0 or 1 count as outside. project flips y and
     * stretches it by -1.2 to place a mirrored copy below. bgColor fades that copy by
     * reflection*(1-pto.y), and returns black where the projected point falls outside.
     */
    @Override
    public String getShaderFunctions() {
        return
                " #define  reflection 0.4\n"+
                "#define  perspective 0.4\n"+
                "#define  depth 3\n"+

                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n" +

                "bool inBounds (vec2 p) {\n" +
                "  return all(lessThan(vec2(0.0), p)) && all(lessThan(p, vec2(1.0)));\n" +
                "}\n" +
                "vec2 project (vec2 p) {\n" +
                "  return vec2(p.x, 1.0-p.y) * vec2(1.0, -1.2) + vec2(0.0, -0.02);\n" +
                "}\n" +
                "vec3 bgColor (vec2 p, vec2 pto) {\n" +
                "  vec3 black= vec3(0.0);\n" +
                "  vec3 c = black;\n" +
                "  pto = project(pto);\n" +
                "  if (inBounds(pto)) {\n" +
                "    float ma = reflection * mix(1.0, 0.0, pto.y);\n" +
                "    c += mix(black, getToColor(vec2(pto.x, 1.0-pto.y)), ma);\n" +
                "  }\n" +
                "  return c;\n" +
                "}" +

                "";
    }

    @Override
    public String getMainShader() {
        // pfr starts at (-1,-1) so slit pixels fail inBounds. middleSlit is positive outside a
        // central gap of width blendAlpha. Such pixels sample toward the centre by 0.5*blendAlpha,
        // and d squeezes y more near the gap. At blendAlpha 0.5 and x 0.9, middleSlit is 0.3,
        // pfr.x is 0.65 and d is about 0.877. size goes from 3 at the start to 1 at the end. The
        // door halves are tested first, then the destination, then the reflection.
        return
                "vec2 pfr = vec2(-1.), pto = vec2(-1.);\n" +
                        "  float middleSlit = 2.0 * abs(textureCoordinate.x-0.5) - blendAlpha;\n" +
                        "  if (middleSlit > 0.0) {\n" +
                        "    pfr = textureCoordinate + (textureCoordinate.x > 0.5 ? -1.0 : 1.0) * vec2(0.5*blendAlpha, 0.0);\n" +
                        "    float d = 1.0/(1.0+perspective*blendAlpha*(1.0-middleSlit));\n" +
                        "    pfr.y -= d/2.;\n" +
                        "    pfr.y *= d;\n" +
                        "    pfr.y += d/2.;\n" +
                        "  }\n" +
                        "  float size = mix(1.0, float(depth), 1.-blendAlpha);\n" +
                        "  pto = (textureCoordinate + vec2(-0.5, -0.5)) * vec2(size, size) + vec2(0.5, 0.5);\n" +
                        "  if (inBounds(pfr)) {\n" +
                        "    texel= getFromColor(pfr);\n" +
                        "  }\n" +
                        "  else if (inBounds(pto)) {\n" +
                        "    texel= getToColor(pto);\n" +
                        "  }\n" +
                        "  else {\n" +
                        "    texel= bgColor(textureCoordinate, pto);\n" +
                        "  } ";
    }
}
