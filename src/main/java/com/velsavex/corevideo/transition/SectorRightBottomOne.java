/*
 * Grows the destination as a quarter disc from corner (1,1), with radius blendAlpha*1.42. This
 * passes the diagonal of about 1.414, so the frame is fully covered at 1.0.
 */
package com.velsavex.corevideo.transition;

public class SectorRightBottomOne extends ShaderTransition {

    public SectorRightBottomOne() {
        this.transitionName= "SectorRB1";
    }


    @Override
    public String getMainShader() {
        return "if(length(textureCoordinate-vec2(1.0))>= blendAlpha*1.42){\n" +
                "     texel=srcTexel;\n" +
                "}else{\n" +
                "     texel=desTexel;\n" +
                "}\n";
    }
}
