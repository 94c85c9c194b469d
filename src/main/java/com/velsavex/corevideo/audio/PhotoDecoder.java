/*
 * Produces a still-image video by drawing a fixed number of evenly spaced frames onto the
 * encoder's input surface. doWork signals the encoder at once, with no input format, waits up to 5
 * seconds for its EGL context, then makes that surface current and runs decodeFrames. For each
 * frame the listener is told a frame is due, then renderFrame stamps and swaps it.
 */
package com.velsavex.corevideo.audio;

import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.recorder.ImageVideoRecorder;
import com.velsavex.corevideo.recorder.RenderListener;
import com.velsavex.corevideo.export.media.recorder.render.FrameRenderer;
import com.xcsz.module.base.log.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoDecoder extends BaseDecoder {


    protected volatile RenderListener listener;
    /**
     * Shared flag set to true in cleanup, however the run ended.
     */
    private volatile AtomicBoolean cancelled;
    private FrameRenderer eglHelper;
    private volatile VideoEncoder encoder;

    public PhotoDecoder(BaseMuxerRecorder config, CountDownLatch latch, VideoEncoder encoder, RenderListener listener, AtomicBoolean cancelled) {
        super(config, latch);
        this.encoder = encoder;
        this.listener = listener;
        this.cancelled = cancelled;
        log.append("PhotoDecoder");
    }

    /**
     * timestamp is in nanoseconds, the unit FrameRenderer receives from MultiDecoder too.
     */
    protected void renderFrame(long timestamp) {
        eglHelper.setPresentationTime(timestamp);
        eglHelper.swapBuffers();
    }

    @Override
    protected void doWork() throws Exception {
        CountDownLatch startLatch = encoder.getStartLatch();
        CountDownLatch readyLatch = encoder.getReadyLatch();//eglcontext 准备好了，才能开始。

        startLatch.countDown();

        // A timeout fails the run through BaseDecoder before any frame is drawn.
        if (!readyLatch.await(5, TimeUnit.SECONDS)) {
            throw new TimeoutException("Wait eglContext timeout!");
        }
        eglHelper = new FrameRenderer(encoder.getInputSurface());
        boolean makeSuccess = eglHelper.makeCurrent();

        log.append(" makeCurrent:").append(makeSuccess);
        listener.onSurfaceCreated();
        decodeFrames();
    }

    @Override
    protected void cleanup() {
        Logger.info("PhotoDecoder", "finally");
        cancelled.set(true);
        if (eglHelper != null) {
            eglHelper.release();
        }
    }

    protected void decodeFrames() throws InterruptedException {
        // config must be an ImageVideoRecorder or this cast throws; the result is the video
        // length in seconds.
        int durationSeconds = ((ImageVideoRecorder) config).getDurationSeconds();
        // More than 3 seconds gives 1 frame per second; 3 or fewer gives 5.
        int videoFrameRate = durationSeconds > 3 ? 1 : 5;
        // The frame interval is in nanoseconds: 1000000000 at rate 1, about 200000000 at rate 5.
        // So 2 seconds give 10 frames at 0, 0.2 s and so on up to 1.8 s.
        long duration = (long) ((1.0f / videoFrameRate) * 1000000000);
        // A 10-second video gives 10 frames at 0 to 9 s; zero seconds gives no frames.
        int totalFrames = videoFrameRate * durationSeconds;
        Logger.info("PhotoDecoder", "totalFrames:" + totalFrames);

        for (int i = 0; i < totalFrames; i++) {
            // The listener gets no SurfaceTexture and the frame index rather than a time.
            listener.onFrameAvailable(null, i);
            renderFrame(i * duration);
        }

        log.append(" done()");
    }
}
