/*
 * Turns one still image into a video. The constructor reads only the image bounds to choose an
 * output size and a cache-file path. prepare runs a VideoEncoder and a PhotoDecoder on two new
 * threads and blocks until both count down. The recorder is the PhotoDecoder's render listener: it
 * sets up a GL overlay of the image when the surface is created and draws it for each frame. Audio
 * is marked ready up front, so the muxer starts with the video track alone. On success the image
 * model is repointed at the new video.
 */
package com.velsavex.corevideo.recorder;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Pair;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.gl.util.GlHelper;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.audio.PhotoDecoder;
import com.velsavex.corevideo.audio.VideoEncoder;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageVideoRecorder extends BaseMuxerRecorder implements RenderListener {
    private VideoEncoder glThread;
    private PhotoDecoder videoTask;
    private GlOverlay renderer;
    private ImageModel imageModel;
    private int videoWidth;
    private int videoHeight;
    private int durationSeconds;

    @Override
    public void onSizeChanged(float width, float height) {
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface, long time) {

        // The surface and time arguments are ignored. Each frame redraws the same overlay at the
        // video size.
        GLES20.glViewport(0, 0, videoWidth, videoHeight);
        renderer.draw();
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
    }

    @Override
    public void prepare() throws Exception {
        super.prepare();
        AtomicBoolean stopped = new AtomicBoolean(false);
        CountDownLatch countDownLatch = new CountDownLatch(2);
        glThread = new VideoEncoder(this, countDownLatch, stopped);
        glThread.setIFrameInterval(0);
        videoTask = new PhotoDecoder(this, countDownLatch, glThread, this, stopped);

        new Thread(glThread).start();
        new Thread(videoTask).start();

        // Waits with no timeout, so if either task never counts down, prepare blocks forever.
        countDownLatch.await();
        // The latch reaching zero doesn't show whether a task failed, so each task's own success
        // flag is checked.
        if (!videoTask.isSuccessful() || !glThread.isSuccessful()) {
            throw new Exception("Video or audio process failed.");
        }
        // The path is rewritten only after both tasks have finished. While they run,
        // imageModel.path still names the source image that onSurfaceCreated loads.
        imageModel.mediaType = 1;
        imageModel.path = getOutputPath();
        Logger.debug("Recorder", imageModel.toString());
    }

    @Override
    public void onSurfaceCreated() {
        GlHelper.setup();
        renderer = new GlOverlay(imageModel.path, 0);
        renderer.init();
        renderer.setInputSize(videoWidth, videoHeight);
        renderer.setOutputSize(videoWidth, videoHeight);
    }


    // Caps the longer side at 1080 and rounds both sides down to multiples of 16.
    private Pair<Integer, Integer> computeVideoSize(int bw, int bh) {
        int w, h;
        if (bw > bh) {
            // Landscape
            int sizeLimit = Math.min(bw, 1080);
            w = sizeLimit / 16 * 16;
            // Example: a 4000x3000 image gives w = 1080/16*16 = 1072 and h = 3000*1072/4000 = 804,
            // rounded down to 800. Square images take the portrait branch.
            h = bh * w / bw / 16 * 16;
        } else {
            // Portrait
            int sizeLimit = Math.min(bh, 1080);
            h = sizeLimit / 16 * 16;
            w = bw * h / bh / 16 * 16;
        }
        return new Pair<>(w, h);
    }


    public ImageVideoRecorder(Context context, ImageModel imageModel, int durationSeconds) {
        this.imageModel = imageModel;
        // There is no audio track. With this flag already set, the video track's addTrack finds
        // both sides ready and starts the muxer without waiting.
        setAudioEncoderReady(true);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the image size, so no pixels are loaded here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageModel.path, options);
        Pair<Integer, Integer> pair = computeVideoSize(options.outWidth, options.outHeight);
        videoWidth = pair.first;
        videoHeight = pair.second;
        setSize(videoWidth, videoHeight);
        setOutputPath(new File(context.getCacheDir(), imageModel.imageId + ".mp4").getAbsolutePath());
        this.durationSeconds = durationSeconds;

        Logger.debug("Recorder", "pVideoWidth:" + videoWidth + " pVideoHeight:" + videoHeight);
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }
}
