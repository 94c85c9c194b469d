/*
 * The source stays inside a quarter circle around (0, 1) of radius (1 - blendAlpha)*1.41, which
 * shrinks to nothing at 1. The destination is sampled shifted along s and is black where s <= 1 -
 * blendAlpha.
 */
package com.velsavex.corevideo.transition;

public class SectorLB2ReverseTransition extends ShaderTransition {


    public SectorLB2ReverseTransition() {
        transitionName = "SectorLB2";
    }

    @Override
    public String getMainShader() {
        return "if( s <= (1.0-blendAlpha) ){\n desTexel = vec3(0.0);\n}else{\n desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n}\nif(length(textureCoordinate-vec2(0.0, 1.0))< (1.0-blendAlpha)*1.41){\n     texel=srcTexel;\n}else{\n     texel=desTexel;\n}\n";
    }

}
