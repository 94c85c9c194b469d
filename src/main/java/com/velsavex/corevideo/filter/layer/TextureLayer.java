/*
 * Draws a texture, which is an external OES texture by default or a regular 2D one when false is
 * passed. The vertex shader turns each vertex position into a texture coordinate and transforms it
 * with a per-frame ST matrix. Callers fill the array returned by getStMatrix in place, and
 * onSetUniforms uploads it on each draw. The layer index, rotation and offsets can be set, while
 * progress and scale base calls are ignored and both getters report 0.
 */
package com.velsavex.corevideo.filter.layer;

import android.opengl.GLES20;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.render.shader.ShaderSources;
import com.velsavex.corevideo.model.item.TimedOverlay;

public class TextureLayer extends GlOverlay implements TimedOverlay {
    private int layerIndex;
    /**
     * A 4x4 matrix in column order, since it is uploaded with transpose false. It is shared by
     * reference through getStMatrix and starts as all zeros, so every coordinate maps to (0,0)
     * until it is filled.
     */
    private float[] stMatrix;
    private boolean oesTexture;

    /**
     * A layer of the decoder's or camera's frame, an external (OES) texture.
     */
    public TextureLayer() {
        this(true);
    }

    public TextureLayer(boolean oesTexture) {
        super("", 2, -1, 1);
        this.oesTexture = oesTexture;
        blendEnabled = true;
        clearEnabled = true;
        visible = true;
        stMatrix = new float[16];
    }

    @Override
    public float getRotation() {
        return this.rotation;
    }

    @Override
    public float getOffsetX() {
        return this.offsetX;
    }

    @Override
    public float getOffsetY() {
        return this.offsetY;
    }

    @Override
    public void setProgress(float time) {
    }

    @Override
    public void setScaleBase(float scaleBase) {
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    protected String getFragmentShader() {
        // OES input needs the external-texture sampler, and a regular 2D texture needs the plain
        // one.
        return oesTexture?ShaderSources.oesFragmentShader:ShaderSources.fragmentShader;
    }

    @Override
    protected String getVertexShader() {
        // Texture coordinates come from the clip-space position: (1+x)/2 maps -1..1 to 0..1, so
        // the corner (-1,1) becomes (0,1). uSTMatrix then transforms that coordinate.
        return "uniform mat4 uMVPMatrix;\nattribute vec4 vPosition;\nuniform mat4 uSTMatrix;\nvarying vec2 textureCoordinate;\nvoid main() {\n    gl_Position = uMVPMatrix * vPosition;\n    vec4 tempVec= vec4((1.0+vPosition.x)/2.0, (1.0+vPosition.y)/2.0, 0.0, 1.0);\n    textureCoordinate = (uSTMatrix * tempVec).xy;\n}\n";
    }

    public void setLayerIndex(int index) {
        this.layerIndex = index;
    }

    @Override
    public int getLayerIndex() {
        return this.layerIndex;
    }

    @Override
    protected void onSetUniforms() {
        super.onSetUniforms();
        // The matrix array is read at draw time, so changes written through getStMatrix before a
        // draw take effect without a setter.
        int h = GLES20.glGetUniformLocation(program, "uSTMatrix");
        GLES20.glUniformMatrix4fv(h, 1, false, stMatrix, 0);
    }

    public float[] getStMatrix() {
        return stMatrix;
    }

    @Override
    public float getProgress() {
        return 0.0F;
    }

    /**
     * Exposes the protected invalidate so callers can ask for a redraw after updating the matrix.
     */
    public void refresh(){
        super.invalidate();
    }

    @Override
    public float getScaleBase() {
        // Reports 0, not the 1.0 default that the timed overlay classes use.
        return 0.0f;
    }

    public void setOffsetX(float offsetX){
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY){
        this.offsetY = offsetY;
    }
}
