/*
 * Supplies a GLSL body that splits the frame into five columns. Alternate columns fill with
 * desTexel from opposite ends.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class InsertH5 extends ShaderTransition {

    public InsertH5(){
        transitionName="InsertH5";
    }

    @Override
    public String getMainShader() {
        // dv is the column index from s in steps of 0.2. At s=0.3, dv is 1. Even columns show
        // desTexel below t=blendAlpha, growing from t=0. Odd columns keep srcTexel below
        // 1-blendAlpha, so desTexel grows down from t=1.
        return
                "float dv=floor(s/0.2);\n" +
                        "if(mod(dv,2.0)==0.0){\n" +
                        " if(t<blendAlpha){texel=desTexel;}else{texel=srcTexel;}\n" +
                        "}\n" +
                        "else{\n" +
                        " if(t< 1.0 - blendAlpha){texel=srcTexel;}else{texel=desTexel;}\n" +
                        "}\n";
    }
}
