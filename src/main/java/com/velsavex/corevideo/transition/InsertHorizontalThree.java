/*
 * Wipes the destination in across three columns of s. Even-numbered columns fill from t = 0 upward
 * and the middle column fills from t = 1 downward, so neighbouring columns move in opposite
 * directions.
 */
package com.velsavex.corevideo.transition;

public class InsertHorizontalThree extends ShaderTransition {

    public InsertHorizontalThree() {
        this.transitionName= "InsertH3";
    }


    @Override
    public String getMainShader() {
        return "float dv=floor(s/0.333);\n" +
                "if(mod(dv,2.0)==0.0){\n" +
                " if(t<blendAlpha){texel=desTexel;}else{texel=srcTexel;}\n" +
                "}\n" +
                "else{\n" +
                " if(t< 1.0 - blendAlpha){texel=srcTexel;}else{texel=desTexel;}\n" +
                "}\n";
    }
}
