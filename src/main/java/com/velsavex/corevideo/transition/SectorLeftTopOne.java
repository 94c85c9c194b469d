/*
 * Grows the destination as a quarter disc from corner (0,0). The radius is blendAlpha*1.42, which
 * exceeds the corner-to-corner distance of about 1.414, so the frame is fully covered at 1.0.
 */
package com.velsavex.corevideo.transition;

public class SectorLeftTopOne extends ShaderTransition {

    public SectorLeftTopOne() {
        this.transitionName= "SectorLT1";
    }


    @Override
    public String getMainShader() {
        return "if(length(textureCoordinate-vec2(0.0))>= blendAlpha*1.42){\n" +
                "     texel=srcTexel;\n" +
                "}else{\n" +
                "     texel=desTexel;\n" +
                "}\n";
    }
}
