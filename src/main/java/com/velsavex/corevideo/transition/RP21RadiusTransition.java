/*
 * Diamond wipe: |s-0.5| + |t-0.5| is 0 at the centre and 1 at each corner, so the destination
 * spreads inward from the corners and covers everything at blendAlpha 1.
 */
package com.velsavex.corevideo.transition;

public class RP21RadiusTransition extends ShaderTransition {

    public RP21RadiusTransition() {
        transitionName = "RP21Transition";
    }

    @Override
    public String getMainShader() {
        return "float radius= abs(textureCoordinate.s-0.5) + abs(textureCoordinate.t-0.5);\nif(radius>=1.0-blendAlpha){\n\t\ttexel=desTexel;\n}else{\n\t\ttexel=srcTexel;\n}\n";
    }

}
