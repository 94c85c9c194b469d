/*
 * Only sets transitionName to "RandomTransition". It overrides no shader method, so all its shader
 * text comes from ShaderTransition.
 */
package com.velsavex.corevideo.transition;

/**
 * srcTexel=texture2D(inputImageTexture1, cllCoord1(textureCoordinate.s,textureCoordinate.t)).rgb;
 * desTexel=texture2D(inputImageTexture7, cllCoord2(textureCoordinate.s,textureCoordinate.t)).rgb;
 */
public class RandomTransition extends ShaderTransition {

    public RandomTransition(){
        transitionName="RandomTransition";
    }
}
