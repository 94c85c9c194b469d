/*
 * Draws one overlay pass whose fragment shader samples two textures, each through its own
 * sub-rectangle of texture space, then inlines shared GLShaderConstants code that must define the
 * texel and alpha written out. The setters only store values. bindTexturesAndUniforms applies them
 * on each draw: it binds both textures, runs the parent's binding, then uploads blendAlpha, blurV
 * and the two sample rectangles.
 */
package com.velsavex.corevideo.blend;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.opengl.shader.GLShaderConstants;
import com.xcsz.module.base.log.Logger;

public class TwoTextureBlendFilter extends GlOverlay {

    /**
     * cllCoord1 and cllCoord2 map s and t in 0..1 to x + s*z and y + t*w of their vec4, so z and w
     * act as extents: with (0.25, 0, 0.5, 1), s = 1 samples x = 0.75.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            " varying mediump vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform float flipH;\n" +
            " uniform float flipV;\n" +
            " uniform float angle;\n" +
            " uniform float blendAlpha;\n" +
            " uniform vec4 sampleCoord1;\n" +
            " uniform vec4 sampleCoord2;\n" +
            " uniform float blurV;\n" +
            GLShaderConstants.MULTI_TEXTURE_FRAGMENT_IN_UNIFORMS +
            "vec2 cllCoord1(float s, float t){return vec2(sampleCoord1.x + s*sampleCoord1.z, sampleCoord1.y + t*sampleCoord1.w);}\n" +
            "vec2 cllCoord2(float s, float t){return vec2(sampleCoord2.x + s*sampleCoord2.z, sampleCoord2.y + t*sampleCoord2.w);}\n" +
            GLShaderConstants.FRAGMENT_GET_TEXEL_FRONT +
            "void main() { \n" +
            "float s=textureCoordinate.x;\n" +
            "float t=textureCoordinate.y;\n" +
            "vec3 srcTexel = texture2D(inputImageTexture1, cllCoord1(s,t)).rgb;\n" +
            "vec3 desTexel = texture2D(inputImageTexture7, cllCoord2(s,t)).rgb;\n" +
            GLShaderConstants.FRAGMENT_GET_TEXEL_BACK +
            " gl_FragColor= vec4(texel, alpha); \n}\n";

    private RectF sampleRect1, sampleRect2;
    private int textureId1;
    private int textureId2;
    private float blendAlpha;
    private float blurStrength;

    /**
     * blendAlpha starts at 0, and blurStrength starts at 0.05, which reaches the shader as blurV.
     */
    public TwoTextureBlendFilter() {
        super("", 0, -1, 1);
        flipHorizontal = false;
        flipVertical = false;
        rotate = false;

        blurStrength = 0.05f;
    }

    /**
     * Keeps the caller's RectF references, so later edits to them show up at the next bind; left
     * and top act as the offset, and right and bottom as the per-unit extent.
     */
    public void setSampleRects(RectF sampleRect1, RectF sampleRect2) {
        this.sampleRect1 = sampleRect1;
        this.sampleRect2 = sampleRect2;
    }

    public void setTextureIds(int textureId1, int textureId2) {
        this.textureId1 = textureId1;
        this.textureId2 = textureId2;

        Logger.log("OpenGLOverlay", "setTextureIds() textureId1:" + this.textureId1 + " textureId2:" + this.textureId2);
    }


    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void bindTexturesAndUniforms() {
        // clamp blend alpha to [0, 1]
        if (blendAlpha < 0f) blendAlpha = 0f;
        else if (blendAlpha > 1f) blendAlpha = 1f;
        // The first texture goes to unit 1 and the second to unit 7, the same suffixes as the two
        // samplers that main() reads.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);

        super.bindTexturesAndUniforms();

        // set uniform values
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "blendAlpha"), blendAlpha);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "blurV"), blurStrength);

        // If either rectangle is unset, neither uniform is written, so both keep their last
        // values, which are zero on a freshly linked program.
        if (sampleRect1 != null && sampleRect2 != null) {
            GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "sampleCoord1"), sampleRect1.left, sampleRect1.top, sampleRect1.right, sampleRect1.bottom);
            GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "sampleCoord2"), sampleRect2.left, sampleRect2.top, sampleRect2.right, sampleRect2.bottom);
        }
    }

    /**
     * Stored as given; bindTexturesAndUniforms clamps it to 0..1 and writes the clamped value
     * back, so 1.3 becomes 1.
     */
    public void setBlendAlpha(float blendAlpha) {
        this.blendAlpha = blendAlpha;
    }


}
