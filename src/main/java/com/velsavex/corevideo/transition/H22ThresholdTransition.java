/*
 * Hard-edged wipe: pixels with t above 1 - blendAlpha show desTexel, so that band grows from t = 1
 * toward t = 0.
 */
package com.velsavex.corevideo.transition;

public class H22ThresholdTransition extends ShaderTransition {


    public H22ThresholdTransition() {
        transitionName = "H22Transition";
    }

    @Override
    public String getMainShader() {
        return "if(t>1.0-blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
