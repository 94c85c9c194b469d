/*
 * Shrinks a quarter disc of source around corner (0,0), with radius (1-blendAlpha)*1.41. The
 * destination fills the rest, so it advances from the far corner toward (0,0).
 */
package com.velsavex.corevideo.transition;

public class SectorLeftTopTwo extends ShaderTransition {

    public SectorLeftTopTwo() {
        this.transitionName= "SectorLT2";
    }

    @Override
    public String getMainShader() {
        return "if(length(textureCoordinate-vec2(0.0))< (1.0-blendAlpha)*1.41){\n" +
                "     texel=srcTexel;\n" +
                "}else{\n" +
                "     texel=desTexel;\n" +
                "}\n";
    }
}
