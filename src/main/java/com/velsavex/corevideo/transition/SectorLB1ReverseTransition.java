/*
 * Quarter-circle wipe around (0, 1) that shows the destination inside radius blendAlpha*1.42,
 * which reaches the far corner (1, 0), about 1.414 away, at blendAlpha 1. The destination is
 * sampled shifted along s and is black where s > blendAlpha.
 */
package com.velsavex.corevideo.transition;

public class SectorLB1ReverseTransition extends ShaderTransition {

    public SectorLB1ReverseTransition() {
        transitionName = "SectorLB1";
    }

    @Override
    public String getMainShader() {
        return "if( s <= blendAlpha ){\n desTexel = texture2D(inputImageTexture7, cllCoord2(1.0 + s -blendAlpha, t)).rgb;\n}else{\n desTexel = vec3(0.0);\n}\nif(length(textureCoordinate-vec2(0.0, 1.0))>= blendAlpha*1.42){\n     texel=srcTexel;\n}else{\n     texel=desTexel;\n}\n";
    }

}
