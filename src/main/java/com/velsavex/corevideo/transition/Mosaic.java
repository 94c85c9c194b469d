/*
 * Zooms out over a grid of tiles and pans to one fixed tile, then zooms back in on it. Every other
 * tile shows the source or the destination chosen pseudo-randomly and turned by a random multiple
 * of 90 degrees. The fixed end tile always shows the destination unturned, so the transition
 * finishes on the destination.
 */
package com.velsavex.corevideo.transition;

public class Mosaic extends ShaderTransition {

    public Mosaic() {
        transitionName = "Mosaic";
    }

    @Override
    public String getShaderFunctions() {
        // endx and endy name the grid tile the pan ends on. CosInterpolation eases [0,1] onto
        // [0,1] with a cosine curve, so 0.5 maps to 0.5. rand returns a value in [0,1) from fract,
        // and the same tile always yields the same value. The samplers read each frame through
        // cllCoord1 and cllCoord2.
        return
                "#define PI 3.14159265358979323\n"+
                "#define POW2(X) X*X\n"+
                "#define POW3(X) X*X*X\n"+
                "#define endx  2\n"+
                "#define endy -1\n"+
                "vec2 Rotate(vec2 v, float a) {\n" +
                "  mat2 rm = mat2(cos(a), -sin(a),\n" +
                "                 sin(a), cos(a));\n" +
                "  return rm*v;\n" +
                "}\n" +
                "float CosInterpolation(float x) {\n" +
                "  return -cos(x*PI)/2.+.5;\n" +
                "}\n"+
                "highp float rand(vec2 co)\n" +
                "{\n" +
                "    highp float a = 12.9898;\n" +
                "    highp float b = 78.233;\n" +
                "    highp float c = 43758.5453;\n" +
                "    highp float dt= dot(co.xy ,vec2(a,b));\n" +
                "    highp float sn= mod(dt,3.14);\n" +
                "    return fract(sin(sn) * c);\n" +
                "}\n" +
                "vec3 getFromColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
                "} \n" +
                "vec3 getToColor(vec2 xy){\n" +
                "   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
                "} \n";
    }

    @Override
    public String getMainShader() {
        // rpr runs from -1 to 1, so z is 1 at both ends and 3 at the midpoint, showing about three
        // tiles across. The pan goes from (0.5,0.5) to (2.5,-0.5) with an eased weight. At
        // blendAlpha 1 every pixel lands in tile (2,-1), the end tile, and shows the destination.
        // At blendAlpha 0 the frame is tile (0,0), where rand gives 0, so there is no turn and the
        // source shows. mrp is the position inside the tile.
        return
                "   vec2 uv= textureCoordinate;\n" +
                        "  vec2 p = uv.xy / vec2(1.0).xy - .5;\n" +
                        "  vec2 rp = p;\n" +
                        "  float rpr = (blendAlpha*2.-1.);\n" +
                        "  float z = -(rpr*rpr*2.) + 3.;\n" +
                        "  float az = abs(z);\n" +
                        "  rp *= az;\n" +
                        "  rp += mix(vec2(.5, .5), vec2(float(endx) + .5, float(endy) + .5), POW2(CosInterpolation(blendAlpha)));\n" +
                        "  vec2 mrp = mod(rp, 1.0);\n" +
                        "  vec2 crp = rp;\n" +
                        "  bool onEnd = int(floor(crp.x))==endx&&int(floor(crp.y))==endy;\n" +
                        "  if(!onEnd) {\n" +
                        "    float ang = float(int(rand(floor(crp))*4.))*.5*PI;\n" +
                        "    mrp = vec2(.5) + Rotate(mrp-vec2(.5), ang);\n" +
                        "  }\n" +
                        "  if(onEnd || rand(floor(crp))>.5) {\n" +
                        "    texel= getToColor(mrp);\n" +
                        "  } else {\n" +
                        "    texel= getFromColor(mrp);\n" +
                        "  }";
    }
}
