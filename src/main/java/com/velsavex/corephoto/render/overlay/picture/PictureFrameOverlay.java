/*
 * Draws a picture inside a solid frame whose width is a fixed share of the window's shorter side.
 * layoutImage fits the image to the inner content box, and onSetUniforms passes that box as
 * fractions of the window so the shader paints the fill colour outside it.
 */
package com.velsavex.corephoto.render.overlay.picture;

import android.content.Context;
import android.opengl.GLES20;

/**
 * A picture with a white frame: the image covers only the content area inside the frame.
 */
public class PictureFrameOverlay extends PictureOverlay {

    private static final float FRAME_RATIO = 0.05f;

    /**
     * Maps the quad from -1..1 to 0..1 with y flipped, so quadCoordinate (0,0) is the window's top
     * left, matching the pixel offsets of the content box.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 vPosition;\n" +
            "varying vec2 quadCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * vPosition;\n" +
            "    quadCoordinate = vec2((vPosition.x + 1.0) / 2.0, (1.0 - vPosition.y) / 2.0);\n" +
            "}\n";

    /**
     * c is the fragment's position within the content box, 0..1 inside it; outside that range the
     * fill colour is used, and inside, c goes through uTexRect to the image part chosen by
     * layoutImage.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 quadCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec4 uTexRect;\n" +
            "uniform vec4 uContent;\n" +
            "uniform vec4 uColor;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    vec2 c = (quadCoordinate - uContent.xy) / uContent.zw;\n" +
            "    vec4 color = (c.x < 0.0 || c.y < 0.0 || c.x > 1.0 || c.y > 1.0) ? uColor : texture2D(inputImageTexture, uTexRect.xy + c * uTexRect.zw);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n" +
            "}\n";

    /**
     * The content area inside the frame, in pixels relative to the window's top left.
     */
    protected float contentOffsetX, contentOffsetY, contentWidth, contentHeight;

    public PictureFrameOverlay(Context context, int placeholderResId, String name, int type) {
        super(context, placeholderResId, name, type);
        // Opaque white ARGB fill, used for the frame.
        setFillColor(0xffffffff);
    }

    @Override
    protected String getVertexShader() {
        return VERTEX_SHADER;
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void layoutImage() {
        // For a 400 x 600 window the inset is 0.05 * 400 = 20, giving a 360 x 560 content box at
        // (20, 20).
        float inset = FRAME_RATIO * Math.min(displayWidth, displayHeight);
        contentOffsetX = inset;
        contentOffsetY = inset;
        contentWidth = displayWidth - 2 * inset;
        contentHeight = displayHeight - 2 * inset;
        layoutImage(contentOffsetX, contentOffsetY, contentWidth, contentHeight);
    }

    @Override
    protected void onSetUniforms() {
        // Base uniforms are set first on the same program; uContent divides the box by the window
        // size, e.g. 20/400 = 0.05, 20/600 ≈ 0.033, 360/400 = 0.9, 560/600 ≈ 0.933.
        super.onSetUniforms();
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uContent"),
                contentOffsetX / displayWidth, contentOffsetY / displayHeight,
                contentWidth / displayWidth, contentHeight / displayHeight);
    }
}
