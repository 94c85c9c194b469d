/*
 * Quarter circle growing from (0, 1): pixels nearer than blendAlpha*1.42 show desTexel, and at 1
 * the radius passes the far corner, about 1.414 away.
 */
package com.velsavex.corevideo.transition;

public class SectorLB1Transition extends ShaderTransition {


    public SectorLB1Transition() {
        transitionName = "SectorLB1";
    }

    @Override
    public String getMainShader() {
        return "if(length(textureCoordinate-vec2(0.0, 1.0))>= blendAlpha*1.42){\n     texel=srcTexel;\n}else{\n     texel=desTexel;\n}\n";
    }

}
