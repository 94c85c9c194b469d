/*
 * Renders several videos and photos into one frame and records them as a video. initParams reads
 * the background, layout and play mode, makes one worker per part, submits each to the executor
 * and waits up to a minute on a shared latch before it picks the main part and frame rate.
 * processVideo paints the background and borders into one shared image, then for each output frame
 * lets the parts draw, draws overlays and records it. In play mode 2 all parts play together for
 * the length of the longest video; in mode 1 video parts play in turn. Audio comes from the chosen
 * track or from an AudioMixer running beside the video, and processAudio records it last.
 */
package com.velsavex.corevideo.collage;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvCreateImage;
import static org.bytedeco.opencv.global.opencv_core.cvPoint;
import static org.bytedeco.opencv.global.opencv_core.cvReleaseImage;
import static org.bytedeco.opencv.global.opencv_core.cvSize;
import static org.bytedeco.opencv.global.opencv_imgproc.INTER_LINEAR;
import static org.bytedeco.opencv.global.opencv_imgproc.cvRectangle;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;
import static org.bytedeco.opencv.helper.opencv_core.CV_RGB;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;

import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corephoto.support.BlurUtils;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.model.AudioInfo;
import com.velsavex.corevideo.model.VideoPart;
import com.velsavex.corevideo.audio.mix.AudioMixer;
import com.velsavex.corevideo.source.StillImageSource;
import com.velsavex.corevideo.source.VideoFrameSource;
import com.velsavex.corevideo.part.PartWorker;
import com.velsavex.corevideo.storage.AudioUtils;
import com.velsavex.corevideo.storage.MediaUtils;
import com.velsavex.corevideo.storage.ViewUtils;
import com.xcsz.module.base.log.Logger;

import ext.cv.image.io.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.CvScalar;
import org.bytedeco.opencv.opencv_core.IplImage;

public class CollageVideoService extends BaseVideoService {

    /**
     * Workers in the sorted order of the VideoPart list, numbered from 1; they are submitted to
     * the executor and cancelled after the video loop.
     */
    private List<PartWorker> parts;
    /**
     * Defaults to 2; processVideo records only for modes 1 and 2.
     */
    private int playMode;
    private BorderShape layout;
    /**
     * Types 1 and 2 take an image background, with 2 using the image unblurred; every other value
     * uses backgroundColor, which is set only in that case.
     */
    private int bgType;
    private String bgPath;
    private CvScalar backgroundColor;
    private OpenCVFrameConverter.ToIplImage frameConverter;
    /**
     * Keeps recordFrame from logging more than one unexpected encoder error per export.
     */
    private boolean parallelErrorReported;
    /**
     * Written by processImage and read back by processVideo as the background.
     */
    private File tempBlurFile;
    private List<Future> partFutures;
    /**
     * Highest frame rate among video parts; it sets the recorder's rate and the number of frames
     * the record loops produce.
     */
    private double largestFrameRate;
    private VideoFrameSource mainPart;
    /**
     * True when the recorder was built with an audio stream, either from the chosen track or from
     * the parts' shared minimal format.
     */
    private boolean audioValid;
    private List<AudioInfo> audioInfos;
    private AudioMixer audioRecorderTask;
    private Future<String> audioRecordFuture;
    /**
     * One image reused for every output frame; the background is painted into it once before the
     * record loop, and it is released in finishProcess.
     */
    private IplImage frame;
    private float borderRadius;

    /**
     * Keeps the centered square of the bitmap: for 1920x1080 the crop starts at x = 960 - 540 =
     * 420 and is 1080x1080.
     */
    private Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );
        } else {
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        return bitmap;
    }

    /**
     * Timestamp is the fraction of the duration, so fraction 0.25 of 10,000,000 us records at
     * 2,500,000 us with progress 0.25 * 90 + 5 = 27. An encoding error drops that frame but does
     * not stop the export; String.valueOf turns a null message into text so the checks below still
     * work.
     */
    private void recordFrame(long duration, float fraction) {
        long timestamp = (long) (duration * fraction);
        try {
            recorder.setTimestamp(timestamp);
            recorder.record(frameConverter.convert(frame));
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage());
            e.printStackTrace();
            // only the first unexpected encoder error is logged
            if (!msg.contains("avcodec_encode_video2() error -1") && !parallelErrorReported) {
                logBuilder.append(" recordParallel() ");
                logBuilder.append(msg);
                parallelErrorReported = true;
            }
        }
        progress = (int) (fraction * progressScale + 5);
        sendProcessStatus();
    }

    /**
     * Each worker draws its content for the given position into the shared frame.
     */
    private void updateParts(long position, IplImage frame) throws InterruptedException {
        for (PartWorker part : parts) {
            part.processFrame(position, frame);
        }
    }

    /**
     * With origin, the full image is saved unblurred; otherwise a scaled decode is blurred. Either
     * way the result goes to tempBlurFile, which processVideo reads back. The file of an earlier
     * export is deleted first, so on a null bitmap or a failure there is none.
     */
    private void processImage(String path, boolean origin) {
        tempBlurFile.delete();
        Bitmap bitmap = origin ? FileNameUtil.getInstance().loadBitmap(path) : BitmapUtils.decodeScaled(path, videoWidth, videoHeight);
        if (bitmap != null) {
            Bitmap cropped = cropToSquare(bitmap);
            try {
                // The original is recycled only when cropping made a new bitmap; a square source
                // is kept as it is.
                if (cropped != bitmap) {
                    bitmap.recycle();
                }
                bitmap = cropped;
                if (!origin) {
                    BlurUtils.blur(bitmap, 50, true);
                }
                FileNameUtil.getInstance().saveBitmap(bitmap, tempBlurFile.getAbsolutePath(), false);
            } catch (Exception e) {
                e.printStackTrace();
                logBuilder.append("processImage()");
                logBuilder.append(e.getMessage());
            }
        }
    }

    /**
     * Cancels with interruption only the tasks still running, then empties the list so a second
     * call, as from finishProcess after processVideo, does nothing.
     */
    private void cancelPendingTasks() {
        if (partFutures != null && partFutures.size() > 0) {
            for (Future future : partFutures) {
                if (!future.isDone()) {
                    future.cancel(true);
                }
            }
            partFutures.clear();
        }
    }

    /**
     * The main part is the video part with the largest getDurationUs, which recordMainPart uses as
     * the duration. The frame rate is the highest among video parts. At least one part must be a
     * VideoFrameSource, since mainPart is dereferenced below.
     */
    private void prepareMainPart() {
        mainPart = null;
        largestFrameRate = 0;
        for (PartWorker part : parts) {
            if (part instanceof VideoFrameSource) {
                VideoFrameSource partTemp = (VideoFrameSource) part;
                if (mainPart == null || partTemp.getDurationUs() > mainPart.getDurationUs()) {
                    mainPart = partTemp;
                }
                if (largestFrameRate == 0 || partTemp.getFrameRate() > largestFrameRate) {
                    largestFrameRate = partTemp.getFrameRate();
                }
            }
        }
        mainPart.setLoopDisabled(true);
        // without a shape layout, the parts get a rounded-corner mask
        if (layout == null && borderRadius > 0) {
            // One 8-bit channel per pixel, which matches the ALPHA_8 bitmap whose bytes are copied
            // into it below.
            IplImage mask = cvCreateImage(cvSize(videoWidth, videoHeight), IPL_DEPTH_8U, 1);
            Bitmap maskBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ALPHA_8);
            maskBitmap.setHasAlpha(true);

            Canvas canvas = new Canvas(maskBitmap);
            Paint paint = new Paint();
            // SRC with alpha 0 replaces every pixel, leaving the mask fully transparent before the
            // parts draw their shapes.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(0);
            canvas.drawPaint(paint);

            for (PartWorker part : parts) {
                part.drawRoundedMask(canvas, paint, mask);
            }
            maskBitmap.copyPixelsToBuffer(mask.getByteBuffer());
            maskBitmap.recycle();
        }
    }

    /**
     * Every worker runs as its own task; initParams then waits on the latch that was given to each
     * worker.
     */
    private void submitPartTasks() {
        partFutures = new ArrayList<Future>();
        for (PartWorker part : parts) {
            partFutures.add(executor.submit(part));
        }
    }

    /**
     * Parts' audio is mixed only when no separate track is in use, a shared audio format was
     * found, and the device runs Lollipop or later.
     */
    private boolean canRecordAudioParallel() {
        return !withAudio && audioValid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * All parts draw on each frame and the loop follows the main part's duration: at 30 fps and 10
     * s, frames is 300 and i runs 0 to 300, so 301 frames are written, the last at ratio 1.0.
     */
    private void recordMainPart() throws InterruptedException {
        long duration = mainPart.getDurationUs();
        int frames = (int) (largestFrameRate * (duration * 1.0f / 1000000));
        Logger.debug("BaseService", "mainDuration:" + duration + " totalFrames:" + frames + " largestFrameRate:" + largestFrameRate);
        for (int i = 0; i <= frames; i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            float progressRatio = i * 1.0f / frames;
            updateParts((long) (duration * progressRatio), frame);
            drawOverlays(frame, progressRatio);
            recordFrame(duration, progressRatio);
        }
    }

    /**
     * Video parts play one after another while the others receive position -1. Each part takes its
     * share of the total: with parts of 4 s and 6 s the shares are 0.4 and 0.6, and halfway
     * through the second part the ratio is 0.4 + 0.5 * 0.6 = 0.7, so the frame is recorded at 7 s.
     * Photo parts add nothing to the duration.
     */
    private void recordAllParts() throws InterruptedException {
        long totalDuration = 0;
        updateParts(0, frame);
        for (PartWorker part : parts) {
            if (part instanceof VideoFrameSource) {
                totalDuration += ((VideoFrameSource) part).getDurationUs();
            }
        }
        float baseProgressRatioOfParts = 0;
        for (PartWorker part : parts) {
            if (part instanceof VideoFrameSource) {
                long partDuration = ((VideoFrameSource) part).getDurationUs();
                int frames = (int) (largestFrameRate * (partDuration * 1.0 / 1000000));
                float progressRatioOfPart = (float) (partDuration * 1.0 / totalDuration);
                for (int i = 0; i <= frames; i++) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    float progressRatioInPart = i * 1.0f / frames;
                    for (PartWorker p : parts) {
                        if (p != part) {
                            p.processFrame(-1L, frame);
                        } else {
                            p.processFrame((long) (progressRatioInPart * (double) partDuration), frame);
                        }
                    }
                    float totalProgressRatio = baseProgressRatioOfParts + progressRatioInPart * progressRatioOfPart;
                    drawOverlays(frame, totalProgressRatio);
                    recordFrame(totalDuration, totalProgressRatio);
                }
                baseProgressRatioOfParts += progressRatioOfPart;
            }
        }
    }

    @Override
    protected void logError(Throwable t) {
        // Worker and mixer logs are flushed first, so they go out before the superclass logs the
        // error.
        if (parts != null) {
            for (PartWorker part : parts) {
                part.flushLog();
            }
        }
        if (audioRecorderTask != null) {
            audioRecorderTask.reportLog();
        }
        super.logError(t);
    }

    /**
     * Throws here, so any caller needs a subclass that overrides it.
     */
    protected Class getActivityClass(int sourceActivity) {
        throw new AbstractMethodError();
    }

    @Override
    protected void initParams(Intent intent) throws Exception {
        List<VideoPart> videoParts = intent.getParcelableArrayListExtra("INTENT_VIDEO_PARTS");
        playMode = intent.getIntExtra("INTENT_VIDEO_RECORD_MODE", 2);
        bgType = intent.getIntExtra("INTENT_VIDEO_BG_TYPE", 3);

        // types 1 and 2 use an image background, the others a solid color
        if (bgType == 1 || bgType == 2) {
            bgPath = intent.getStringExtra("INTENT_VIDEO_BG_PATH");
        } else {
            // Defaults to white; only its RGB parts are used.
            int bgColor = intent.getIntExtra("INTENT_VIDEO_BG_COLOR", 0xFFFFFF);
            backgroundColor = CV_RGB(Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        }

        if (videoParts == null || videoParts.size() == 0) {
            throw new RuntimeException("There is no video or photo detected.");
        }
        int layoutIndex = intent.getIntExtra("INTENT_LAYOUT_INDEX", 0);
        // A positive layout index builds a shaped layout with border width 0.01 and radius 0.05 by
        // default; without one the radius defaults to 0, so there is no rounded mask.
        if (layoutIndex > 0) {
            float borderWidth = intent.getFloatExtra("INTENT_VIDEO_BORDER_WIDTH", 0.01F);
            borderRadius = intent.getFloatExtra("INTENT_VIDEO_BORDER_RADIUS", 0.05F);
            layout = ViewUtils.createBorderShape(layoutIndex, borderWidth, borderRadius);
        } else {
            borderRadius = intent.getFloatExtra("INTENT_VIDEO_BORDER_RADIUS", 0);
        }
        logBuilder.append(" layoutIndex:").append(layoutIndex).append(" borderRadius:").append(borderRadius);

        super.initParams(intent);

        parts = new ArrayList<PartWorker>();
        // Parts are sorted before numbering, so the worker ids and their order follow the
        // VideoPart ordering.
        Collections.sort(videoParts);
        CountDownLatch latch = new CountDownLatch(videoParts.size());
        boolean isPartsValid = true;
        int i = 1;
        String invalidPart = null;
        for (VideoPart p : videoParts) {
            PartWorker part = p.isVideo() ?
                    new VideoFrameSource(i++, latch, layout, p, playMode, videoWidth, videoHeight, borderRadius)
                    : new StillImageSource(i++, latch, layout, p, playMode, videoWidth, videoHeight, borderRadius);
            // Stops at the first invalid asset; workers made so far are not submitted, and the
            // exception names that part.
            if (!AssetUtils.isValidAsset(part.getPartName(), logBuilder)) {
                invalidPart = part.getPartName();
                isPartsValid = false;
                break;
            }
            parts.add(part);
        }
        if (!isPartsValid) {
            throw new RuntimeException("This file is not valid:" + invalidPart + ". Please go back and replace this photo/video.");
        }
        submitPartTasks();
        // Gathers the parts' audio formats, which initRecorder and the AudioMixer use when no
        // separate track is set.
        audioInfos = MediaUtils.collectAudioInfos(videoParts, logBuilder);

        tempBlurFile = new File(getCacheDir(), ".temp.jpg");
        logBuilder.append(" pBgType:").append(bgType);
        logBuilder.append(" paramBGColor:").append(backgroundColor);
        logBuilder.append(" tempBlurFile:").append(tempBlurFile.getAbsoluteFile());
        logBuilder.append(" withAudio:").append(withAudio);
        logBuilder.append(" playMode:").append(playMode);

        Logger.debug("BaseService", "playMode:" + playMode);

        // Main part and frame rate need each worker's duration, so they are chosen only after the
        // latch reaches zero; after one minute the export fails instead.
        if (!latch.await(1, TimeUnit.MINUTES)) {
            throw new TimeoutException("Wait too long to init.");
        }
        prepareMainPart();

        frameConverter = new OpenCVFrameConverter.ToIplImage();
        parallelErrorReported = false;
        logBuilder.append(" largestFrameRate:").append(largestFrameRate);
    }

    @Override
    protected void finishProcess() {
        Logger.debug("BaseService", "CollageVideo release()");
        // The superclass call stops and releases the recorder before the workers are cancelled and
        // the frame is freed.
        super.finishProcess();
        try {
            cancelPendingTasks();

            // The width check skips an image with no pixels.
            if (frame != null && frame.width() > 0) {
                cvReleaseImage(frame);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logBuilder.append("release()");
            logBuilder.append(t.getMessage());
        }
    }

    @Override
    protected void initRecorder() {
        int channels, sampleRate;
        // A chosen track sets the audio format; otherwise the smallest format shared by the parts
        // is used so their audio can be mixed into it.
        if (withAudio) {
            channels = audioChannels;
            sampleRate = audioSampleRate;

            audioValid = true;
        } else {
            AudioInfo info = AudioUtils.getMinimalFormat(audioInfos, logBuilder);
            channels = info.channels;
            sampleRate = info.sampleRate;

            // Integer.MAX_VALUE marks that no usable audio format was found
            audioValid = !(channels == Integer.MAX_VALUE || sampleRate == Integer.MAX_VALUE);
        }
        Logger.debug("BaseService", "withAudio:" + withAudio + " channel:" + channels + " sampleRate:" + sampleRate + " largestFrameRate:" + largestFrameRate);

        logBuilder.append(" isAudioValid:").append(audioValid);
        logBuilder.append(" channels:").append(channels);
        logBuilder.append(" sampleRate:").append(sampleRate);

        // The recorder gets an audio stream only when a valid format exists; without one the
        // output has video only.
        if (audioValid) {
            recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(outputPath, videoWidth, videoHeight, channels);
            recorder.setSampleRate(sampleRate);
        } else {
            recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(outputPath, videoWidth, videoHeight);
        }

        recorder.setFormat("mp4");
        recorder.setVideoQuality(0.0);

        recorder.setVideoOption("preset", "veryfast");

        // The rate is truncated to an int, so 29.97 fps becomes 29.
        recorder.setFrameRate((int) largestFrameRate);
    }

    @Override
    protected void processAudio() throws InterruptedException {
        Logger.debug("BaseService", "recordAudio()");
        // After the video loop, the recorder's timestamp is the video length, which recordAudio
        // uses as its stopping point.
        recordAudio(recorder.getTimestamp());
    }

    @Override
    protected void processVideo() throws InterruptedException {
        frame = cvCreateImage(cvSize(videoWidth, videoHeight), IPL_DEPTH_8U, 3);

        // The mixer runs on the executor while the video is rendered, and its result is collected
        // after the loop.
        if (canRecordAudioParallel() && !executor.isShutdown()) {
            // Play mode 2 mixes the parts' audio; every other mode concatenates it.
            audioRecorderTask = new AudioMixer(audioInfos, executor, playMode == 2 ? AudioMixer.MODE_MIX : AudioMixer.MODE_CONCAT);
            audioRecordFuture = executor.submit(audioRecorderTask);
        }

        if (bgType == 1 || bgType == 2) {
            // Type 2 keeps the image unblurred; type 1 blurs a scaled copy, and both are cropped
            // square.
            processImage(bgPath, bgType == 2);
            IplImage temp = ImageLoader.load(tempBlurFile.getAbsolutePath());
            if (temp == null) {
                throw new RuntimeException("This file is not valid:" + bgPath + ". Please go back and replace this photo/video.");
            }
            // The square image is stretched to the output size, so for a 1280x720 video it is
            // scaled unevenly.
            cvResize(temp, frame, INTER_LINEAR);
            cvReleaseImage(temp);
        } else {
            // Thickness -1 fills the whole rectangle with the background color.
            cvRectangle(frame, cvPoint(0, 0), cvPoint(videoWidth, videoHeight), backgroundColor, -1, 8, 0);
        }

        // Borders are drawn once into the shared frame, before any part content.
        for (PartWorker part : parts) {
            part.applyBorder(frame);
        }

        // mode 2 follows the main part, mode 1 plays the parts one after another
        if (playMode == 2) {
            recordMainPart();
        } else if (playMode == 1) {
            recordAllParts();
        }

        // Workers still running after the last frame are cancelled before the wait for the mixer.
        cancelPendingTasks();

        if (audioRecordFuture != null) {
            try {
                // This waits up to five minutes for the mix. A non-null path becomes the audio
                // track that processAudio records. Failures and timeouts leave the video without
                // mixed audio; an interrupt (a cancel) ends the export.
                String audioOutputPath = audioRecordFuture.get(5, TimeUnit.MINUTES);
                if (audioOutputPath != null) {
                    Logger.debug("BaseService", "recordAudio:" + audioOutputPath);
                    audioPath = audioOutputPath;
                    withAudio = true;
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
