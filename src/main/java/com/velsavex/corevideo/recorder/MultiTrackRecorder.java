/*
 * Builds a slideshow video from three tasks that run on an executor the caller supplies. prepare
 * blocks with no timeout until all three count down, then throws if any task reports failure.
 * interval and photoCount are only stored and exposed through getters for the tasks that receive
 * this recorder.
 */
package com.velsavex.corevideo.recorder;

import com.velsavex.corevideo.audio.AudioProcess;
import com.velsavex.corevideo.audio.SlideshowDecoder;
import com.velsavex.corevideo.audio.VideoEncoder;
import com.xcsz.module.base.log.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs three tasks that share one latch and one stop flag: glThread, a SlideshowDecoder that draws
 * through renderListener, and audioTask.
 */
public class MultiTrackRecorder extends BaseMuxerRecorder {
    private VideoEncoder glThread;
    private SlideshowDecoder videoTask;
    private AudioProcess audioTask;
    private volatile RenderListener renderListener;
    private volatile ExecutorService executor;
    /**
     * Kept volatile so other threads reading the getters see the constructor's values.
     */
    private volatile float interval;
    private volatile int photoCount;

    public MultiTrackRecorder(RenderListener listener, ExecutorService executor, float interval, int photoCount) {
        this.renderListener = listener;
        this.executor = executor;
        this.interval = interval;
        this.photoCount = photoCount;
    }

    public float getInterval() {
        return interval;
    }
    
    public int getPhotoCount(){
        return photoCount;
    }

    @Override
    public void dispose() {
        // The base dispose runs first, sending the log and resetting status, before the tasks are
        // released.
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
        // The count of 3 matches the three tasks built with this latch.
        CountDownLatch countDownLatch = new CountDownLatch(3);
        // setIFrameInterval is not called here, unlike in PipelineRecorder.
        glThread = new VideoEncoder(this, countDownLatch, stopped);
        videoTask = new SlideshowDecoder(this, countDownLatch, glThread, renderListener, stopped);
        audioTask = new AudioProcess(this, countDownLatch, executor);

        executor.execute(audioTask);
        executor.execute(videoTask);
        executor.execute(glThread);

        countDownLatch.await();
        Logger.debug("Recorder", "countDownLatch.await()");

        // Each task's own success flag is checked, because the latch reaching zero doesn't show
        // whether a task failed.
        if (!videoTask.isSuccessful() || !glThread.isSuccessful() || !audioTask.isSuccessful()) {
            throw new Exception("Video or audio process failed.");
        }
    }


}
