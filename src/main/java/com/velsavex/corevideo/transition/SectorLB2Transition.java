/*
 * The source is kept within radius (1 - blendAlpha)*1.41 of (0, 1); desTexel covers the rest as
 * that quarter circle shrinks toward (0, 1).
 */
package com.velsavex.corevideo.transition;

public class SectorLB2Transition extends ShaderTransition {


    public SectorLB2Transition() {
        transitionName = "SectorLB2";
    }

    @Override
    public String getMainShader() {
        return "if(length(textureCoordinate-vec2(0.0, 1.0))< (1.0-blendAlpha)*1.41){\n     texel=srcTexel;\n}else{\n     texel=desTexel;\n}\n";
    }

}
