/*
 * Base for worker runnables that run on their own thread: run calls the subclass's doWork, records
 * whether it returned, and routes failures into a text log and Crashlytics. Subclasses append
 * progress to log as they go, so the text sent on an error shows how far the work got. The finish
 * latch lets a coordinating thread wait for this worker to end.
 */
package com.velsavex.corevideo.audio;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.xcsz.module.base.log.Logger;

import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CountDownLatch;

/**
 * Template runnable: doWork does the work and cleanup always runs afterwards. finishLatch
 * is counted down last, even if cleanup throws.
 */
public abstract class BaseDecoder implements Runnable {

    /**
     * Recorder settings shared with subclasses; PhotoDecoder casts it to ImageVideoRecorder.
     */
    protected volatile BaseMuxerRecorder config;
    private volatile boolean succeeded;
    /**
     * Breadcrumb text that subclasses append to; it is only sent, through release, when onError
     * runs.
     */
    protected volatile StringBuilder log;
    /**
     * May be null, in which case run counts nothing down.
     */
    private volatile CountDownLatch finishLatch;

    public BaseDecoder(BaseMuxerRecorder config, CountDownLatch finishLatch) {
        this.config = config;
        log = new StringBuilder();
        this.finishLatch = finishLatch;
    }

    protected abstract void doWork() throws Exception;

    protected abstract void cleanup();

    /**
     * Sends the accumulated log text, then the exception, to Crashlytics.
     */
    protected void onError(Exception e) {
        release();
        Crashlytics.logException(e);
    }

    /**
     * This is true only when doWork returned normally.
     */
    public boolean isSuccessful() {
        return succeeded;
    }

    public void release(){
        Crashlytics.log(log.toString());
    }
    

    @Override
    public void run() {
        try {
            try {
                doWork();
                succeeded = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                log.append(e.getMessage());
            } catch (ClosedByInterruptException e) {
                e.printStackTrace();
                log.append(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log.append(e.getClass().getSimpleName()).append(" ").append(e.getMessage());
                succeeded = false;
                onError(e);
            }
        } finally {
            Logger.info("MyCodec", "finally");
            try {
                cleanup();
            } catch (Exception e) {
                e.printStackTrace();
                onError(e);
            } finally {
                if (finishLatch != null) {
                    finishLatch.countDown();
                }
            }
        }
    }
}
