/*
 * Shrinks a quarter disc of source around (0,0). Right of s = 1-blendAlpha, desTexel reads x = s +
 * blendAlpha - 1, so the destination slides in from the right; elsewhere it is black.
 */
package com.velsavex.corevideo.transition;

public class SectorLeftTopTwoSampled extends ShaderTransition {

    public SectorLeftTopTwoSampled() {
        this.transitionName= "SectorLT2";
    }

    @Override
    public String getMainShader() {
        return "if( s <= (1.0-blendAlpha) ){\n" +
                " desTexel = vec3(0.0);\n" +
                "}else{\n"+
                " desTexel = texture2D(inputImageTexture7, cllCoord2(s + blendAlpha - 1.0, t )).rgb;\n"+
                "}\n" +
                "if(length(textureCoordinate-vec2(0.0))< (1.0-blendAlpha)*1.41){\n" +
                "     texel=srcTexel;\n" +
                "}else{\n" +
                "     texel=desTexel;\n" +
                "}\n";
    }
}
