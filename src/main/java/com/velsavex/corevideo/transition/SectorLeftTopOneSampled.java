/*
 * Uses the same quarter disc from (0,0), but desTexel is resampled first. For s up to blendAlpha
 * it reads x = 1 + s - blendAlpha, so the image slides in from the left; otherwise it is black.
 */
package com.velsavex.corevideo.transition;

public class SectorLeftTopOneSampled extends ShaderTransition {

    public SectorLeftTopOneSampled() {
        this.transitionName= "SectorLT1";
    }


    @Override
    public String getMainShader() {
        return "if( s <= blendAlpha ){\n" +
                " desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n" +
                "}else{\n"+
                " desTexel = vec3(0.0);\n"+
                "}\n" +
                "if(length(textureCoordinate-vec2(0.0))>= blendAlpha*1.42){\n" +
                "     texel=srcTexel;\n" +
                "}else{\n" +
                "     texel=desTexel;\n" +
                "}\n";
    }
}
