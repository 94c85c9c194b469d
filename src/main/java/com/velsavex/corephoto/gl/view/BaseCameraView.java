package com.velsavex.corephoto.gl.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.gl.util.GlHelper;
import com.xcsz.module.base.log.Logger;

import java.io.IOException;

/**
 * Shows the camera: the camera writes into an OES texture through a SurfaceTexture, and every
 * camera frame is latched and handed to onFrameUpdate, which draws it through filter.
 * A subclass sets filter (a program for the OES texture) before calling
 * super.onMySurfaceCreated().
 */
public class BaseCameraView extends SurfaceViewBase {
    private static final String TAG = "BaseCameraView";

    /**
     * The OES texture the camera writes into.
     */
    protected int textureId;
    /**
     * The texture filter draws: the camera's output.
     */
    protected int outputTexture;
    protected final GlRenderer glRenderer = new GlRenderer();
    protected GlOverlay filter;
    protected SurfaceTexture surfaceTexture;

    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * previewView: the host's preview; when it is a frame of its own the camera view is shown in it.
     */
    public BaseCameraView(Context context, EditorCallback callback, View previewView) {
        super(context, callback, new StringBuilder());
        if (previewView instanceof ViewGroup) {
            ((ViewGroup) previewView).addView(this);
        }
    }

    /**
     * The camera is closed on pause, so the context is rebuilt (and the camera opened) on resume.
     */
    @Override
    protected void onBeforeSurfaceCreated() {
        super.onBeforeSurfaceCreated();
        setPreserveEGLContextOnPause(false);
    }

    @Override
    protected void onMySurfaceCreated() {
        super.onMySurfaceCreated();
        if (operations != null) {
            filter.setOperations(operations);
        }
        textureId = GlHelper.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        outputTexture = textureId;
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(st -> requestRender());
        openCamera();
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(i);
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                } catch (IOException | RuntimeException e) {
                    handleError(e);
                }
                return;
            }
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Switches between the back and the front camera.
     */
    public void switchCamera() {
        facing = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        queueEvent(() -> {
            closeCamera();
            openCamera();
        });
    }

    public void handleError(Exception e) {
        Logger.log(TAG, Log.getStackTraceString(e));
    }

    /**
     * Latches the newest camera image, then draws it.
     */
    @Override
    protected void onDrawFrame() {
        surfaceTexture.updateTexImage();
        onFrameUpdate();
    }

    /**
     * Runs on the GL thread once per camera frame, after the image is latched.
     */
    protected void onFrameUpdate() {
        GLES20.glViewport(0, 0, (int) viewWidth, (int) viewHeight);
        drawContent();
    }

    /**
     * Draws the camera image through filter into the current surface.
     */
    public void drawContent() {
        glRenderer.begin();
        filter.draw(outputTexture);
        filter.end();
    }

    /**
     * The operations go to filter (now, or once it exists).
     */
    @Override
    public void setOperation(CollageLayout... operations) {
        super.setOperation(operations);
        if (filter != null) {
            filter.setOperations(operations);
        }
    }

    @Override
    public void onPause() {
        queueEvent(() -> {
            closeCamera();
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        });
        super.onPause();
    }

    /**
     * Clears the frame in its clear colour before the camera image is drawn.
     */
    public static class GlRenderer {
        private float red, green, blue;

        public void setClearColor(int rgb) {
            red = ((rgb >> 16) & 0xff) / 255f;
            green = ((rgb >> 8) & 0xff) / 255f;
            blue = (rgb & 0xff) / 255f;
        }

        public void begin() {
            GLES20.glClearColor(red, green, blue, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
}
