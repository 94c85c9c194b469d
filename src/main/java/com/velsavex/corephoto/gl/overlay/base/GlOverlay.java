package com.velsavex.corephoto.gl.overlay.base;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.util.GlHelper;
import com.velsavex.corephoto.opengl.shader.GLShaderConstants;
import com.velsavex.corephoto.render.shader.ShaderSources;
import com.velsavex.corephoto.support.FileNameUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GLES2 textured quad drawn with its own program. Without a canvas or base size the quad fills
 * the viewport; otherwise it is placed by the BaseOverlay state (centre offset, size, scale,
 * rotation, flips). The fragment shader is getFragmentShader() with the shader code of the
 * operations spliced in (setOperations).
 */
public class GlOverlay extends BaseOverlay {

    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform vec4 uTexRect;\n" +
            "attribute vec4 vPosition;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * vPosition;\n" +
            "    textureCoordinate = uTexRect.xy + vec2((vPosition.x + 1.0) / 2.0, (1.0 - vPosition.y) / 2.0) * uTexRect.zw;\n" +
            "}\n";

    protected boolean animated;
    protected boolean blendEnabled = true;
    protected boolean clearEnabled;
    protected boolean visible = true;
    protected int program;
    protected int textureId = -1;
    protected int textureTarget = GLES20.GL_TEXTURE_2D;
    protected String path;
    protected int frame;
    protected int mode;
    protected float displayWidth, displayHeight;
    protected float cornerRadius;
    /**
     * Texture window: x, y, width, height in texture coordinates.
     */
    protected final float[] texRect = {0f, 0f, 1f, 1f};
    /**
     * Solid colour drawn instead of the texture; alpha 0 = none.
     */
    protected final float[] fillColor = new float[4];
    protected CollageLayout[] operations;
    /**
     * The fragment shader source the current program was built from.
     */
    protected String fragmentSource;

    private final float[] mvpMatrix = new float[16];
    private final FloatBuffer vertexBuffer;
    private boolean ownTexture;
    private boolean invalid;

    public GlOverlay() {
        vertexBuffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(QUAD).position(0);
    }

    /**
     * path: image path ("" = none); textureId: input texture (-1 = the texture bound when drawing);
     * count: texture units the caller binds itself (not used here).
     */
    public GlOverlay(String path, int type, int textureId, int count) {
        this(path, type);
        this.textureId = textureId;
    }

    /**
     * path: an image file or asset path drawn by this overlay, loaded in init().
     */
    public GlOverlay(String path, int type) {
        this();
        this.path = path;
        this.type = type;
    }

    protected String getVertexShader() {
        return VERTEX_SHADER;
    }

    protected String getFragmentShader() {
        return ShaderSources.fragmentShader;
    }

    /**
     * The image this overlay draws, or null when it draws a given texture.
     */
    protected Bitmap loadBitmap() {
        return path != null && !path.isEmpty() ? FileNameUtil.getInstance().loadBitmap(path) : null;
    }

    /**
     * getFragmentShader() with, in operation order, each getShaderFunctions() after
     * FRAGMENT_GET_TEXEL_FRONT and each getMainShader() after FRAGMENT_GET_TEXEL_BACK.
     */
    protected String buildFragmentShader() {
        String shader = getFragmentShader();
        if (operations == null) {
            return shader;
        }
        StringBuilder functions = new StringBuilder(GLShaderConstants.FRAGMENT_GET_TEXEL_FRONT);
        StringBuilder main = new StringBuilder(GLShaderConstants.FRAGMENT_GET_TEXEL_BACK);
        for (CollageLayout op : operations) {
            if (op == null) continue;
            String f = op.getShaderFunctions();
            String m = op.getMainShader();
            functions.append(f == null ? "" : f).append('\n');
            main.append(m == null ? "" : m).append('\n');
        }
        return shader.replace(GLShaderConstants.FRAGMENT_GET_TEXEL_FRONT, functions)
                .replace(GLShaderConstants.FRAGMENT_GET_TEXEL_BACK, main);
    }

    /**
     * Builds the program and uploads the image, if any. Runs on the GL thread; after a lost context
     * it simply builds everything again.
     */
    public void init() {
        buildProgram();
        Bitmap bitmap = loadBitmap();
        if (bitmap != null) {
            if (baseWidth == 0 || baseHeight == 0) {
                baseWidth = bitmap.getWidth();
                baseHeight = bitmap.getHeight();
            }
            textureId = GlHelper.createTexture(bitmap);
            ownTexture = true;
            bitmap.recycle();
        }
        invalid = false;
    }

    private void buildProgram() {
        fragmentSource = buildFragmentShader();
        textureTarget = fragmentSource.contains("samplerExternalOES") ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        program = GlHelper.createProgram(getVertexShader(), fragmentSource);
    }

    /**
     * The shader sources are read again before the next draw; the program is rebuilt if they
     * changed.
     */
    public void invalidate() {
        invalid = true;
    }

    public void setOperations(CollageLayout... operations) {
        this.operations = operations;
        invalidate();
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public String getPath() {
        return path;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSize(int width, int height) {
        setViewSize(width, height);
    }

    public void setOutputSize(float width, float height) {
        setViewSize(width, height);
    }

    public void setInputSize(float width, float height) {
        baseWidth = width;
        baseHeight = height;
    }

    /**
     * The drawn size before scaling, instead of the base size.
     */
    public void setDisplayWidth(float displayWidth) {
        this.displayWidth = displayWidth;
    }

    public void setDisplayHeight(float displayHeight) {
        this.displayHeight = displayHeight;
    }

    public void setMirrored(boolean mirrored) {
        flipHorizontal = mirrored;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    @Override
    public void draw() {
        draw(textureId);
        end();
    }

    /**
     * Draws with the given input texture (-1 = whatever is bound) and leaves the program and
     * texture bound until end().
     */
    public void draw(int texture) {
        if (!visible) {
            return;
        }
        if (invalid) {
            invalid = false;
            if (!buildFragmentShader().equals(fragmentSource)) {
                GLES20.glDeleteProgram(program);
                buildProgram();
            }
        }
        textureId = texture;
        GLES20.glUseProgram(program);
        if (clearEnabled) {
            // Clears only this overlay's viewport.
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
        if (blendEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        bindTexturesAndUniforms();
        onSetUniforms();
        int position = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void end() {
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(program, "vPosition"));
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Binds the input texture to unit 0 and sets the uniforms every shader of this family may
     * declare (unknown names are ignored by GL).
     */
    protected void bindTexturesAndUniforms() {
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(textureTarget, textureId);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture1"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture7"), 7);
        computeMatrix();
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uTexRect"), 1, texRect, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, fillColor, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "angle"), rotation);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "flipH"), flipHorizontal ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "flipV"), flipVertical ? 1f : 0f);
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fW"), viewport[2]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fH"), viewport[3]);
    }

    /**
     * Runs after the standard uniforms are set, right before the quad is drawn.
     */
    protected void onSetUniforms() {
    }

    private void computeMatrix() {
        float w = (displayWidth > 0 ? displayWidth : baseWidth) * scale;
        float h = (displayHeight > 0 ? displayHeight : baseHeight) * scale;
        float degrees = rotate ? (float) -Math.toDegrees(rotation) : 0f;
        Matrix.setIdentityM(mvpMatrix, 0);
        if (canvasWidth > 0 && canvasHeight > 0 && w > 0 && h > 0) {
            // pixels (y up) -> normalized device coordinates
            Matrix.translateM(mvpMatrix, 0, 2f * (x + offsetX) / canvasWidth, -2f * (y + offsetY) / canvasHeight, 0f);
            Matrix.scaleM(mvpMatrix, 0, 2f / canvasWidth, 2f / canvasHeight, 1f);
            Matrix.rotateM(mvpMatrix, 0, degrees, 0f, 0f, 1f);
            Matrix.scaleM(mvpMatrix, 0, w / 2f, h / 2f, 1f);
        } else {
            Matrix.rotateM(mvpMatrix, 0, degrees, 0f, 0f, 1f);
        }
        Matrix.scaleM(mvpMatrix, 0, flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f, 1f);
    }

    protected void setFillColor(int argb) {
        fillColor[0] = ((argb >> 16) & 0xff) / 255f;
        fillColor[1] = ((argb >> 8) & 0xff) / 255f;
        fillColor[2] = (argb & 0xff) / 255f;
        fillColor[3] = ((argb >>> 24) & 0xff) / 255f;
    }

    /**
     * Deletes the program and the texture this overlay created.
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
        if (ownTexture) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
            ownTexture = false;
        }
    }
}
