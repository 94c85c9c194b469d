/*
 * Records frames drawn on a caller's GL thread into the input surface of a VideoEncoder and muxes
 * them with audio from an AudioEncoder fed by an AudioSoftwarePoller. prepare starts the three
 * tasks on a new cached pool, blocks until glThread is ready, then wraps its input surface in a
 * FrameRenderer. Each onVideoFrame call saves the caller's EGL state, switches to the encoder
 * surface, lets the listener draw, stamps and swaps the frame, and then restores the caller's
 * state. stop only raises a flag, and the next frame call does the teardown through
 * finishRecording. A frame that throws also runs that teardown, with the failed status.
 */
package com.velsavex.corevideo.recorder;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corevideo.export.media.recorder.render.FrameRenderer;
import com.velsavex.corevideo.audio.AudioEncoder;
import com.velsavex.corevideo.audio.AudioSoftwarePoller;
import com.velsavex.corevideo.audio.VideoEncoder;
import com.xcsz.module.base.log.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records frames drawn on the calling GL thread into an encoder input surface, while the
 * audioEncoder, audioPoller and glThread tasks run on a cached thread pool that this class creates.
 */
public class GlVideoRecorder extends BaseMuxerRecorder {
    private AudioEncoder audioEncoder;
    private AudioSoftwarePoller audioPoller;
    private FrameRenderer frameRenderer;
    private VideoEncoder glThread;

    /**
     * Written by stop from any thread and read on the GL thread in onVideoFrame, hence volatile.
     */
    private volatile boolean stopRequested;
    private volatile CountDownLatch startLatch;

    /**
     * -1 means no frame has been recorded yet. The first frame's time is stored here so that
     * presentation times start at zero.
     */
    private long videoStartTime = -1;
    private ExecutorService executor;

    /**
     * Static, so every instance shares one matrix. Each frame copies it aside and writes it back,
     * so the frame's drawing can't leave changes in it.
     */
    private static final float[] savedMatrix = new float[16];
    private final float[] currentMatrix = new float[16];
    private EGLContext eglContext;
    private EGLSurface drawSurface;
    private EGLSurface readSurface;
    private EGLDisplay eglDisplay;

    @Override
    public void stop() {
        // Nothing is torn down here. The teardown waits until the GL thread calls onVideoFrame
        // again, so if no further frame arrives the recording is never finished.
        stopRequested = true;
    }

    @Override
    public void dispose() {
        if (audioEncoder != null) {
            audioEncoder.release();
        }
        if (audioPoller != null) {
            audioPoller.release();
        }
        if (glThread != null) {
            glThread.release();
        }
        // Runs last, after the tasks are released. It sends the log and sets status to 0 without
        // notifying the listener.
        super.dispose();
    }

    @Override
    public void prepare() throws Exception {
        super.prepare();

        stopRequested = false;
        videoStartTime = -1;

        // A new pool is made on each prepare. finishRecording shuts it down with shutdownNow,
        // which interrupts the tasks.
        executor = Executors.newCachedThreadPool();
        // finishRecording waits up to 5 s for this latch to reach zero, and it is shared by
        // audioEncoder and glThread.
        startLatch = new CountDownLatch(2);
        audioEncoder = new AudioEncoder(this, startLatch);
        audioPoller = new AudioSoftwarePoller(this, audioEncoder);

        AtomicBoolean stopped = new AtomicBoolean(false);
        glThread = new VideoEncoder(this, startLatch, stopped);
        glThread.getStartLatch().countDown();

        executor.execute(glThread);
        executor.execute(audioEncoder);
        executor.execute(audioPoller);
        // Blocks for up to 5 s until glThread signals ready. frameRenderer needs glThread's input
        // surface, so on timeout prepare throws before building it.
        if (!glThread.getReadyLatch().await(5, TimeUnit.SECONDS)) {
            throw new TimeoutException("Wait eglContext timeout!");
        }
        frameRenderer = new FrameRenderer(glThread.getInputSurface());
    }

    @Override
    public void onVideoFrame(long time) {
        // Frames that arrive while the recorder is idle, failed or stopping are dropped before any
        // EGL state is touched.
        if (!isRecording() && !isPrepared()) {
            return;
        }

        try {
            saveEglState();
            // If the encoder surface can't be made current, the frame is skipped. The finally
            // block still restores the caller's EGL state.
            if (!frameRenderer.makeCurrent()) {
                return;
            }
            if (!stopRequested) {
                if (videoStartTime == -1) {
                    videoStartTime = time;
                    Logger.debug("Recorder", "offerVideoEncoder() videoStartTimeNs:" + videoStartTime);
                }

                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA);

                GLES20.glViewport(0, 0, getWidth(), getHeight());
                // The listener must be set before frames arrive. It runs with the encoder surface
                // current, so whatever it draws ends up in the recorded frame.
                listener.onFrameStart();
                // The timestamp is relative to the first frame: a first frame at 5000 gives 0, and
                // a later frame at 5033 gives 33.
                frameRenderer.setPresentationTime(time - videoStartTime);
                frameRenderer.swapBuffers();
            } else {
                // Stopping
                finishRecording(4);
            }
        } catch (Exception e) {
            // Any failure ends the recording with status 3. dispose then releases the tasks and
            // sets status to 0, so the listener sees 3 but the recorder ends up idle.
            e.printStackTrace();
            // Failed
            finishRecording(3);
            dispose();
            Crashlytics.logException(e);
        } finally {
            restoreEglState();
        }
    }

    private void saveEglState() {
        System.arraycopy(savedMatrix, 0, currentMatrix, 0, savedMatrix.length);

        // Captures the caller's display, surfaces and context, so that restoreEglState can switch
        // back after rendering to the encoder.
        eglDisplay = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        eglContext = EGL14.eglGetCurrentContext();
    }

    // Puts back the EGL state and matrix saved before the frame was recorded.
    private void restoreEglState() {
        if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
            Logger.error("Recorder", "Failed to eglMakeCurrent()");
            log.append("Failed to eglMakeCurrent()");
        }
        System.arraycopy(currentMatrix, 0, savedMatrix, 0, savedMatrix.length);
    }

    private void finishRecording(int status) {
        Logger.debug("Recorder", "stop");

        // Interrupts the pool's tasks, then waits up to 5 s for startLatch to reach zero. A
        // timeout or other error is only logged. The finally block still releases the muxer and
        // the renderer and reports the given status.
        executor.shutdownNow();
        try {
            if (!this.startLatch.await(5, TimeUnit.SECONDS)) {
                throw new TimeoutException("Process audio takes too long time");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            log.append(e.getMessage());
        } finally {
            stopMuxer();

            if (frameRenderer != null) {
                frameRenderer.release();
            }
            setStatus(status);
        }
    }
}
