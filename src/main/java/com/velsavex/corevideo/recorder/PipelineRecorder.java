/*
 * Records video decoded by a MultiDecoder, which draws through the caller's RenderListener into a
 * VideoEncoder, while AudioProcess handles audio. All three tasks run on the caller's executor.
 * prepare blocks until the three tasks count down, then throws if any of them failed.
 */
package com.velsavex.corevideo.recorder;

import android.content.Context;

import com.velsavex.corevideo.audio.AudioProcess;
import com.velsavex.corevideo.audio.MultiDecoder;
import com.velsavex.corevideo.audio.VideoEncoder;
import com.xcsz.module.base.log.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Same three-task pipeline as MultiTrackRecorder, but video comes from a MultiDecoder drawing
 * through renderListener.
 */
public class PipelineRecorder extends BaseMuxerRecorder {
    private VideoEncoder glThread;
    private MultiDecoder videoTask;
    private AudioProcess audioTask;
    private volatile RenderListener renderListener;
    private volatile ExecutorService executor;

    public PipelineRecorder(Context context, RenderListener listener, ExecutorService executor) {
        this.renderListener = listener;
        this.executor = executor;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (glThread != null) {
            glThread.release();
        }
        if (videoTask != null) {
            videoTask.release();
        }
        if (audioTask != null) {
            audioTask.release();
        }
    }

    @Override
    public void prepare() throws Exception {
        super.prepare();
        AtomicBoolean stopped = new AtomicBoolean(false);
        CountDownLatch countDownLatch = new CountDownLatch(3);
        glThread = new VideoEncoder(this, countDownLatch, stopped);
        // The interval is read when prepare runs, so setKeyFrameInterval must be called before
        // prepare to affect this recording.
        glThread.setIFrameInterval(getKeyFrameInterval());
        videoTask = new MultiDecoder(this, countDownLatch, glThread, renderListener, stopped);
        audioTask = new AudioProcess(this, countDownLatch, executor);

        executor.execute(audioTask);
        executor.execute(videoTask);
        executor.execute(glThread);

        // No timeout: prepare holds the calling thread until all three tasks have counted down.
        countDownLatch.await();
        Logger.debug("Recorder", "countDownLatch.await()");

        if (!videoTask.isSuccessful() || !glThread.isSuccessful() || !audioTask.isSuccessful()) {
            throw new Exception("Video or audio process failed.");
        }
    }
}
