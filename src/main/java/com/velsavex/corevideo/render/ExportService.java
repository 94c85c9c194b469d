/*
 * Renders each decoded clip frame over the whole viewport on a white background, draws the
 * overlays that are due at that point of the whole export, and reports progress. initParams must
 * run first: it reads the clips and sums their durations into totalDuration, which
 * onFrameAvailable uses for both the overlay fraction and progress. onSurfaceCreated builds
 * videoLayer in the GL context before any frame is drawn. doProcess configures a recorder, created
 * through the createRecorder hook, and always stops it.
 */
package com.velsavex.corevideo.render;

import android.content.Intent;
import android.graphics.SurfaceTexture;

import com.velsavex.corevideo.filter.layer.TextureLayer;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.recorder.PipelineRecorder;
import com.xcsz.module.base.log.Logger;

import static android.opengl.GLES20.*;

public class ExportService extends OverlayService {
    protected VideoClip[] videoModels;
    protected BaseMuxerRecorder exporter;
    /**
     * Milliseconds, the sum of endMs - startMs over all clips.
     */
    private int totalDuration;
    private float videoVolume;
    private float audioVolume;
    private TextureLayer videoLayer;


    protected void drawVideoFrame(SurfaceTexture pSurfaceTexture, long timestamp) {
        // The clip's frame (the decoder's external texture, still bound) fills the viewport.
        pSurfaceTexture.getTransformMatrix(videoLayer.getStMatrix());
        videoLayer.draw();
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
        // Built in each run's GL context.
        videoLayer = new TextureLayer(true);
        videoLayer.init();
    }


    @Override
    public void onFrameAvailable(SurfaceTexture pSurfaceTexture, long timestamp) {
        glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glViewport(0, 0, videoWidth, videoHeight);
        drawVideoFrame(pSurfaceTexture, timestamp);

        glViewport(0, 0, videoWidth, videoHeight);
        // Overlays are timed as a fraction of the total duration
        updateOverlays(timestamp * 1f / (totalDuration * 1000L));


        // A GL error aborts the export by throwing out of the frame callback.
        int pGLError = glGetError();
        if (pGLError != GL_NO_ERROR) {
            String errorMsg = "Screen onDrawFrame glError " + pGLError;
            Logger.e("BaseService", errorMsg);
            throw new RuntimeException(errorMsg);
        }

        // timestamp is in microseconds: 5,000,000 into a 10,000 ms export gives 5000 / 10000 * 100
        // = 50, and the same timestamp gives an overlay fraction of 0.5.
        progress = (int) (timestamp / 1000L * 1f / totalDuration * progressScale);
        sendProcessStatus();
    }

    @Override
    protected void logError(Throwable pE) {
        // Disposes the recorder, when one was created, before the base class handles the error.
        if (exporter != null)
            exporter.dispose();
        super.logError(pE);
    }

    @Override
    protected void initParams(Intent intent) throws Exception {
        super.initParams(intent);

        videoModels = (VideoClip[])
                intent.getSerializableExtra("INTENT_VIDEO_MODELS");

        for (VideoClip pVideoModel : videoModels) {
            // Clips 0–4000 ms and 1000–7000 ms add 4000 + 6000 = 10000 ms.
            totalDuration += (pVideoModel.endMs - pVideoModel.startMs);
        }

        videoVolume = intent.getFloatExtra("INTENT_VIDEO_VOLUME", 1f);
        audioVolume = intent.getFloatExtra("INTENT_AUDIO_VOLUME", 1f);

        Logger.d("BaseService", "pAudioPath:" + audioPath);
        logBuilder.append(" pAudioPath:" + audioPath);

        // A scale of 100 makes progress a percentage.
        progressScale = 100;

        Logger.d("BaseService", "pVideoWidth:" + videoWidth +
                " pVideoHeight:" + videoHeight
                + " paAudioStartUs:" + audioStartUs
                + " pVideoVolume:" + videoVolume
                + " pAudioVolume:" + audioVolume
        );
        logBuilder.append(" pVideoWidth:" + videoWidth);
        logBuilder.append(" pVideoHeight:" + videoHeight);
        logBuilder.append(" paAudioStartUs:" + audioStartUs);

    }


    @Override
    protected void doProcess() throws Exception {

        Logger.d("BaseService", "process()");

        // A new recorder is made on each call, so a subclass that runs doProcess more than once
        // gets a fresh recorder with its current options each time.
        exporter = createRecorder();
        exporter.setAudioPath(audioPath);
        exporter.setAudioStartUs(audioStartUs);
        exporter.setDurationUs(totalDuration * 1000L);
        exporter.setAudioVolume(audioVolume);
        exporter.setVideoVolume(videoVolume);
        exporter.setAudioRepeat(audioRepeat);
        exporter.setClips(videoModels);
        exporter.setOutputPath(outputPath);
        exporter.setSize(videoWidth, videoHeight);
        try {
            exporter.prepare();

        } finally {
            // Stops the recorder even when prepare throws.
            exporter.stop();
        }
    }

    /**
     * The recorder doProcess sets up and runs; a subclass sets its own options on it here.
     */
    protected BaseMuxerRecorder createRecorder() {
        return new PipelineRecorder(this, this, executor);
    }

    /**
     * Any call fails with AbstractMethodError.
     */
    protected Class getActivityClass(int tag) {
        throw new AbstractMethodError();
    }

}
