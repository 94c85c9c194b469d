package com.velsavex.corephoto.render.overlay.picture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.gl.util.GlHelper;
import com.velsavex.corephoto.support.BitmapUtils;

/**
 * A picture shown through a window of the display size (a collage part). The image covers the
 * window (centre crop), then is moved by the translation and enlarged by the zoom.
 * viewportX/Y is where the scaled image's top left lies and positionX/Y the window's top left,
 * both in canvas pixels; viewportScale maps image pixels to canvas pixels.
 */
public class PictureOverlay extends GlOverlay {

    protected boolean resizable;
    protected boolean previewMode;
    protected float positionX, positionY, viewportX, viewportY, viewportScale = 1f;

    private final Resources resources;
    private final int placeholderResId;
    private String imagePath;
    private Bitmap image;
    private Bitmap uploadedImage;
    private float translationX, translationY, zoom = 1f;
    private GLSurfaceView surfaceView;

    /**
     * placeholderResId: drawable shown while no image path is set (0 = none); name: a label of the
     * overlay, not used for drawing.
     */
    public PictureOverlay(Context context, int placeholderResId, String name, int type) {
        this.resources = context.getResources();
        this.placeholderResId = placeholderResId;
        this.type = type;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getImageWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getImageHeight() {
        return image == null ? 0 : image.getHeight();
    }

    public float getDisplayWidth() {
        return displayWidth;
    }

    public float getDisplayHeight() {
        return displayHeight;
    }

    /**
     * The surface asked to redraw once an image is loaded.
     */
    public void setSurfaceView(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Decodes the image for a window of viewportWidth x viewportHeight pixels.
     */
    public void load(int viewportWidth, int viewportHeight) {
        if (imagePath != null) {
            image = BitmapUtils.decodeBitmap(imagePath, viewportWidth, viewportHeight);
        } else if (placeholderResId != 0) {
            image = BitmapFactory.decodeResource(resources, placeholderResId);
        }
        setWidth(viewportWidth);
        setHeight(viewportHeight);
        setDisplayWidth(viewportWidth);
        setDisplayHeight(viewportHeight);
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /**
     * Places the image over the whole window.
     */
    protected void layoutImage() {
        layoutImage(0f, 0f, displayWidth, displayHeight);
    }

    /**
     * Places the image so it covers the box (offset inside the window, size) and points the
     * texture window at the part of the image inside the box.
     */
    protected void layoutImage(float boxX, float boxY, float boxWidth, float boxHeight) {
        float iw = getImageWidth();
        float ih = getImageHeight();
        positionX = canvasWidth / 2f + x - displayWidth / 2f;
        positionY = canvasHeight / 2f + y - displayHeight / 2f;
        viewportScale = Math.max(boxWidth / iw, boxHeight / ih) * zoom;
        viewportX = positionX + boxX + (boxWidth - iw * viewportScale) / 2f + translationX;
        viewportY = positionY + boxY + (boxHeight - ih * viewportScale) / 2f + translationY;
        texRect[0] = (positionX + boxX - viewportX) / viewportScale / iw;
        texRect[1] = (positionY + boxY - viewportY) / viewportScale / ih;
        texRect[2] = boxWidth / (iw * viewportScale);
        texRect[3] = boxHeight / (ih * viewportScale);
    }

    @Override
    public void draw() {
        if (image != null) {
            super.draw();
        }
    }

    @Override
    protected void bindTexturesAndUniforms() {
        if (image != uploadedImage) {
            if (uploadedImage != null) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            textureId = GlHelper.createTexture(image);
            uploadedImage = image;
        }
        layoutImage();
        super.bindTexturesAndUniforms();
    }

    /**
     * The texture goes with the context, so it is uploaded again after the next init().
     */
    @Override
    public void init() {
        uploadedImage = null;
        super.init();
    }
}
