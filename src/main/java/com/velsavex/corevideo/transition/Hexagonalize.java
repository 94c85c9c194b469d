/*
 * Builds a hexagonal pixelation crossfade as GLSL. Each pixel is snapped to the centre of the
 * hexagon cell that contains it. The cell size rises to a maximum at mid-transition and falls back
 * to zero. The two images are crossfaded at the snapped point, and the helper block does the
 * point-to-cell and cell-to-point conversions in cube coordinates.
 */
package com.velsavex.corevideo.transition;

public class Hexagonalize extends ShaderTransition {

    public Hexagonalize() {
        this.transitionName= "Hexaonalize";
    }


    @Override
    public String getMainShader() {
        // dist rises from 0 to 1 at blendAlpha 0.5 and falls back to 0. It is rounded up to a
        // multiple of 1/50, so 0.013 becomes 0.02. At dist 1, size is about 0.0289. When dist is
        // 0, uv is used directly, which avoids dividing by a size of zero.
        return "  vec2 uv= textureCoordinate;\n" +
                " float dist = 2.0 * min(blendAlpha, 1.0 - blendAlpha);\n" +
                "  dist = steps > 0 ? ceil(dist * float(steps)) / float(steps) : dist;\n" +
                "  \n" +
                "  float size = (sqrt(3.0) / 3.0) * dist / horizontalHexagons;\n" +
                "  \n" +
                "  vec2 point = dist > 0.0 ? pointFromHexagon(hexagonFromPoint(uv, size), size) : uv;\n" +
                "\n" +
                "  texel= mix(getFromColor(point), getToColor(point), blendAlpha);\n";
    }

    @Override
    public String getShaderFunctions() {
        // Cube coordinates keep q + r + s = 0. roundHexagon rounds each coordinate, then
        // recomputes the one with the largest rounding error so the sum stays zero. For example,
        // (0.4, 0.4, -0.8) rounds to (0, 0, -1); r has the larger error, so it becomes 1.
        // hexagonFromPoint divides y by fW/fH and pointFromHexagon multiplies it back, so the
        // snapped point returns to texture space.
        return " const int steps = 50;\n" +
                "const float horizontalHexagons= 20.0;\n" +
                "\n" +
                "struct Hexagon {\n" +
                "  float q;\n" +
                "  float r;\n" +
                "  float s;\n" +
                "};\n" +
                "\n" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "Hexagon createHexagon(float q, float r){\n" +
                "  Hexagon hex;\n" +
                "  hex.q = q;\n" +
                "  hex.r = r;\n" +
                "  hex.s = -q - r;\n" +
                "  return hex;\n" +
                "}\n" +
                "\n" +
                "Hexagon roundHexagon(Hexagon hex){\n" +
                "  \n" +
                "  float q = floor(hex.q + 0.5);\n" +
                "  float r = floor(hex.r + 0.5);\n" +
                "  float s = floor(hex.s + 0.5);\n" +
                "\n" +
                "  float deltaQ = abs(q - hex.q);\n" +
                "  float deltaR = abs(r - hex.r);\n" +
                "  float deltaS = abs(s - hex.s);\n" +
                "\n" +
                "  if (deltaQ > deltaR && deltaQ > deltaS)\n" +
                "    q = -r - s;\n" +
                "  else if (deltaR > deltaS)\n" +
                "    r = -q - s;\n" +
                "  else\n" +
                "    s = -q - r;\n" +
                "\n" +
                "  return createHexagon(q, r);\n" +
                "}\n" +
                "\n" +
                "Hexagon hexagonFromPoint(vec2 point, float size) {\n" +
                "  float ratio= fW/fH;\n" +
                "  point.y /= ratio;\n" +
                "  point = (point - 0.5) / size;\n" +
                "  \n" +
                "  float q = (sqrt(3.0) / 3.0) * point.x + (-1.0 / 3.0) * point.y;\n" +
                "  float r = 0.0 * point.x + 2.0 / 3.0 * point.y;\n" +
                "\n" +
                "  Hexagon hex = createHexagon(q, r);\n" +
                "  return roundHexagon(hex);\n" +
                "  \n" +
                "}\n" +
                "\n" +
                "vec2 pointFromHexagon(Hexagon hex, float size) {\n" +
                "  float ratio= fW/fH;\n" +
                "  float x = (sqrt(3.0) * hex.q + (sqrt(3.0) / 2.0) * hex.r) * size + 0.5;\n" +
                "  float y = (0.0 * hex.q + (3.0 / 2.0) * hex.r) * size + 0.5;\n" +
                "  \n" +
                "  return vec2(x, y * ratio);\n" +
                "}";
    }
}
