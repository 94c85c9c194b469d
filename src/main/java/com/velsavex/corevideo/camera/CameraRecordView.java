/*
 * Camera view that draws each preview frame through a transition filter and feeds each frame to a
 * GL video recorder. processVideo and stopRecord run as queued GL events and onFrameUpdate runs
 * once per frame. All three touch the recorder only inside the shared lock, so preparing, stopping
 * and frame submission never interleave. Recorder status changes go on to the editor callback, and
 * a failed prepare is reported as status 3.
 */
package com.velsavex.corevideo.camera;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.View;

import com.velsavex.corephoto.gl.view.BaseCameraView;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corevideo.filter.GlTransitionBase;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.recorder.GlVideoRecorder;
import com.xcsz.module.base.log.Logger;

public class CameraRecordView extends BaseCameraView implements BaseMuxerRecorder.StatusListener {
    private final Object lock = new Object();
    /**
     * Created in the constructor with this view as its status listener, and kept for the life of
     * the view.
     */
    protected BaseMuxerRecorder recorder;

    public CameraRecordView(Context context, EditorCallback callback, View previewView) {
        super(context, callback, previewView);
        recorder = new GlVideoRecorder();
        recorder.setListener(this);
    }

    @Override
    public void onStatusChanged(int status) {
        Logger.log("CameraGLSV", "onStatusChanged() status:" + status);
        callback.onRecordChange(status);
    }

    @Override
    public void onFrameStart() {
        drawContent();
    }

    @Override
    public void drawContent() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        glRenderer.begin();
        filter.draw(outputTexture);
        filter.end();
    }

    public void processVideo(final String path) {
        queueEvent(() -> {
            Logger.log("CameraGLSV", "process Start");
            synchronized (lock) {
                // A recording is prepared only when the recorder is idle or stopping; in any other
                // state the call does nothing.
                if (recorder.isIdle() || recorder.isStopping()) {
                    int sw = getWidth();
                    int sh = getHeight();
                    // the encoder needs sizes that are multiples of 16
                    sw = sw / 16 * 16;
                    // e.g. a 1080 by 1920 view gives 1072 by 1920, because 1080 / 16 is 67 in
                    // integer division and 67 * 16 is 1072.
                    sh = sh / 16 * 16;
                    recorder.setOutputPath(path);
                    recorder.setSize(sw, sh);
                    try {
                        recorder.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the recorder is disposed and status 3 is reported through
                        // onStatusChanged, so subclass overrides see it too.
                        recorder.dispose();
                        handleError(e);
                        onStatusChanged(3);
                    }
                }
            }
            Logger.log("CameraGLSV", "process End");
        });
    }

    @Override
    protected void onMySurfaceCreated() {
        // The filter is created and initialised before the base surface setup runs, and the clear
        // colour is set after that setup.
        filter = new GlTransitionBase();
        filter.init();
        super.onMySurfaceCreated();
        glRenderer.setClearColor(0xffffff);
    }

    @Override
    protected void onFrameUpdate() {
        // The viewport is reset to the full view before drawing. The recorder then gets the
        // SurfaceTexture timestamp of the latched frame, so recorded frames keep the camera's
        // timing.
        GLES20.glViewport(0, 0, (int) viewWidth, (int) viewHeight);
        drawContent();
        synchronized (lock) {
            recorder.onVideoFrame(surfaceTexture.getTimestamp());
        }
    }

    @Override
    public void onPause() {
        // When a recording is running, a stop event is queued before super.onPause(), so the
        // recording is ended rather than left open across the pause.
        if (recorder.isRecording()) {
            stopRecord();
        }
        super.onPause();
    }

    public void stopRecord() {
        queueEvent(() -> {
            Logger.log("CameraGLSV", "stopRecord Start");
            synchronized (lock) {
                recorder.stop();
            }
            Logger.log("CameraGLSV", "stopRecord End");
        });
    }
}
