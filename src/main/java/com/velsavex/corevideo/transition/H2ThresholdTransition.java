/*
 * Hard-edged wipe: pixels with t below blendAlpha show desTexel, so that band grows from t = 0 as
 * blendAlpha rises.
 */
package com.velsavex.corevideo.transition;

public class H2ThresholdTransition extends ShaderTransition {

    public H2ThresholdTransition() {
        transitionName = "H2Transition";
    }

    @Override
    public String getMainShader() {
        return "if(t<blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
