/*
 * Supplies a GLSL body that splits the frame into five rows. Alternate rows fill with desTexel
 * from opposite sides.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class InsertV5 extends ShaderTransition {

    public InsertV5(){
        transitionName="InsertV5";
    }

    @Override
    public String getMainShader() {
        // dv is the row index from t in steps of 0.2. At t=0.5, dv is 2, an even row. Even rows
        // show desTexel for s<blendAlpha, growing from s=0. Odd rows keep srcTexel for
        // s<1-blendAlpha, so desTexel grows in from s=1.
        return
                "float dv=floor(t/0.2);\n" +
                        "if(mod(dv,2.0)==0.0){\n" +
                        " if(s<blendAlpha){texel=desTexel;}else{texel=srcTexel;}\n" +
                        "}\n" +
                        "else{\n" +
                        " if(s< 1.0 - blendAlpha){texel=srcTexel;}else{texel=desTexel;}\n" +
                        "}\n";
    }
}
