/*
 * Blurs a small offscreen image using two 150x150 framebuffers, each backed by its own texture:
 * the caller fills the first, and draw() writes a 9x9 Gaussian blur of it into the second.
 * createFrameBuffer() must run on the GL thread before draw(), and init() must already have built
 * the program. draw() returns with the second framebuffer and a 150x150 viewport still bound.
 */
package com.velsavex.corephoto.gl.overlay;

import android.opengl.GLES20;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.gl.util.GlHelper;

/**
 * An offscreen 150x150 frame buffer plus a blur pass. The caller binds getFrameBufferId() and
 * draws into it; draw() then blurs that image into the texture getTextureId().
 */
public class FrameBufferOverlay extends GlOverlay {

    private static final int SIZE = 150;

    /**
     * The weights exp(-(i²+j²)/8) fall to about 0.018 at the corner taps, and dividing by their
     * total keeps overall brightness; a radius of 0 makes every tap read the same texel.
     */
    private static final String BLUR_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float radius;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    float total = 0.0;\n" +
            "    for (int i = -4; i <= 4; i++) {\n" +
            "        for (int j = -4; j <= 4; j++) {\n" +
            "            float w = exp(-float(i * i + j * j) / 8.0);\n" +
            "            sum += w * texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * radius);\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = sum / total;\n" +
            "}\n";

    private final int[] frameBuffers = new int[2];
    private final int[] textures = new int[2];

    /**
     * level: blur strength 0..25.
     */
    public FrameBufferOverlay(int level) {
        // The blur strength is kept in the inherited mode field and read in onSetUniforms().
        mode = level;
        // Blurred pixels overwrite buffer 1 instead of blending with its previous contents.
        blendEnabled = false;
        // Keeps the GL orientation of the source in the blurred copy.
        flipVertical = true;
    }

    @Override
    protected String getFragmentShader() {
        return BLUR_SHADER;
    }

    /**
     * Buffer 0 takes the caller's drawing, buffer 1 the blurred result.
     */
    public void createFrameBuffer() {
        GLES20.glGenFramebuffers(2, frameBuffers, 0);
        for (int i = 0; i < 2; i++) {
            textures[i] = GlHelper.createTexture(GLES20.GL_TEXTURE_2D);
            // createTexture leaves the new texture bound, so this call allocates its 150x150 RGBA
            // storage with no pixel data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SIZE, SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[i], 0);
        }
        // Restores the default framebuffer so later drawing does not land in buffer 1.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // draw() samples the caller's image from texture 0.
        textureId = textures[0];
    }

    public int getFrameBufferId() {
        return frameBuffers[0];
    }

    public int getTextureId() {
        return textures[1];
    }

    @Override
    public void draw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[1]);
        GLES20.glViewport(0, 0, SIZE, SIZE);
        super.draw();
    }

    @Override
    protected void onSetUniforms() {
        super.onSetUniforms();
        // This is the step between taps in texture coordinates: level 25 gives 4/150, so the
        // outermost tap sits 16 px away, and level 12 gives about 7.7 px.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "radius"), mode / 25f * 4f / SIZE);
    }
}
