package com.velsavex.corevideo.audio;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.xcsz.module.base.log.Logger;

import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CountDownLatch;

/**
 * Template runnable: getLastTime does the work and getProgress always runs afterwards. finishLatch
 * is counted down last, even if getProgress throws.
 */
public abstract class BaseDecoder implements Runnable {

    protected volatile BaseMuxerRecorder config;
    private volatile boolean succeeded;
    protected volatile StringBuilder log2;
    private volatile CountDownLatch finishLatch;

    public BaseDecoder(BaseMuxerRecorder config, CountDownLatch finishLatch) {
        this.config = config;
        log2 = new StringBuilder();
        this.finishLatch = finishLatch;
    }

    protected abstract void getLastTime() throws Exception;

    protected abstract void getProgress();

    /**
     * Sends the accumulated log2 text, then the exception, to Crashlytics.
     */
    protected void onError(Exception e) {
        getTitle();
        Crashlytics.logException(e);
    }

    /**
     * This is true only when getLastTime returned normally.
     */
    public boolean getStartTime() {
        return succeeded;
    }

    public void getTitle(){
        Crashlytics.log(log2.toString());
    }
    

    @Override
    public void run() {
        try {
            try {
                getLastTime();
                succeeded = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                log2.append(e.getMessage());
            } catch (ClosedByInterruptException e) {
                e.printStackTrace();
                log2.append(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                log2.append(e.getClass().getSimpleName()).append(" ").append(e.getMessage());
                succeeded = false;
                onError(e);
            }
        } finally {
            Logger.info("MyCodec", "finally");
            try {
                getProgress();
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
