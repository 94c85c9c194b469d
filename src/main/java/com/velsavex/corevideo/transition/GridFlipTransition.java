/*
 * GLSL transition over a 4 by 4 grid in three phases. First, divider lines fade in over the
 * source. Next, each column flips from the source to the destination at a random pace per cell.
 * Last, the dividers fade out over the destination.
 */
package com.velsavex.corevideo.transition;

public class GridFlipTransition extends ShaderTransition {


    public GridFlipTransition() {
        transitionName = "GridFlip";
    }

    @Override
    public String getMainShader() {
        // With pause 0.1, divider pixels fade from the source to bgcolor below 0.1 and from
        // bgcolor into the destination above 0.9. Between those, currentProg runs from 0 to 1 over
        // 0.8 of blendAlpha, so at 0.5 it is 0.5. Each cell's cp is smoothstepped against 1 - r,
        // so cells with larger rand values finish sooner. The column is squeezed about its centre
        // by |cp - 0.5|, s turns pixels outside that width to bgcolor, and the image switches to
        // the destination once cp passes 0.5.
        return "vec2 p=textureCoordinate;\n" +
                "if(blendAlpha < pause) {\n" +
                "    float currentProg = blendAlpha / pause;\n" +
                "    float a = 1.0;\n" +
                "    if(getDelta(p) < getDividerSize()) {\n" +
                "      a = 1.0 - currentProg;\n" +
                "    }\n" +
                "    texel= mix(bgcolor, getFromColor(p), a);\n" +
                "  }\n" +
                "  else if(blendAlpha < 1.0 - pause){\n" +
                "    if(getDelta(p) < getDividerSize()) {\n" +
                "      texel= bgcolor;\n" +
                "    } else {\n" +
                "      float currentProg = (blendAlpha - pause) / (1.0 - pause * 2.0);\n" +
                "      vec2 q = p;\n" +
                "      vec2 rectanglePos = floor(vec2(size) * q);\n" +
                "      \n" +
                "      float r = rand(rectanglePos) - randomness;\n" +
                "      float cp = smoothstep(0.0, 1.0 - r, currentProg);\n" +
                "    \n" +
                "      float rectangleSize = 1.0 / vec2(size).x;\n" +
                "      float delta = rectanglePos.x * rectangleSize;\n" +
                "      float offset = rectangleSize / 2.0 + delta;\n" +
                "      \n" +
                "      p.x = (p.x - offset)/abs(cp - 0.5)*0.5 + offset;\n" +
                "      vec3 a = getFromColor(p);\n" +
                "      vec3 b = getToColor(p);\n" +
                "      \n" +
                "      float s = step(abs(vec2(size).x * (q.x - delta) - 0.5), abs(cp - 0.5));\n" +
                "      texel= mix(bgcolor, mix(b, a, step(cp, 0.5)), s);\n" +
                "    }\n" +
                "  }\n" +
                "  else {\n" +
                "    float currentProg = (blendAlpha - 1.0 + pause) / pause;\n" +
                "    float a = 1.0;\n" +
                "    if(getDelta(p) < getDividerSize()) {\n" +
                "      a = currentProg;\n" +
                "    }\n" +
                "    texel= mix(bgcolor, getToColor(p), a);\n" +
                "  }";
    }

    @Override
    public String getShaderFunctions() {
        // getDividerSize is min(0.25, 0.25) * 0.05 = 0.0125, and getDelta is a pixel's distance to
        // the nearest edge of its cell. So divider pixels lie within 0.0125 of a cell edge; e.g.
        // p.x 0.26 is 0.01 from its cell's left edge at 0.25. rand returns fract(...), which lies
        // in [0, 1), so r = rand - randomness lies in [-0.1, 0.9).
        return "const ivec2 size = ivec2(4);\n" +
                "const float pause = 0.1;\n" +
                "const float dividerWidth = 0.05;\n" +
                "const vec3 bgcolor = vec3(0.0, 0.0, 0.0);\n" +
                "const float randomness = 0.1;\n" +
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
                "}" +
                "\n" +
                "float getDelta(vec2 p) {\n" +
                "  vec2 rectanglePos = floor(vec2(size) * p);\n" +
                "  vec2 rectangleSize = vec2(1.0 / vec2(size).x, 1.0 / vec2(size).y);\n" +
                "  float top = rectangleSize.y * (rectanglePos.y + 1.0);\n" +
                "  float bottom = rectangleSize.y * rectanglePos.y;\n" +
                "  float left = rectangleSize.x * rectanglePos.x;\n" +
                "  float right = rectangleSize.x * (rectanglePos.x + 1.0);\n" +
                "  float minX = min(abs(p.x - left), abs(p.x - right));\n" +
                "  float minY = min(abs(p.y - top), abs(p.y - bottom));\n" +
                "  return min(minX, minY);\n" +
                "}\n" +
                "\n" +
                "float getDividerSize() {\n" +
                "  vec2 rectangleSize = vec2(1.0 / vec2(size).x, 1.0 / vec2(size).y);\n" +
                "  return min(rectangleSize.x, rectangleSize.y) * dividerWidth;\n" +
                "}";
    }


}
