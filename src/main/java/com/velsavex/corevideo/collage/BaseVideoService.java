/*
 * Exports a collage video around a shared recorder and a list of overlays. initParams resolves the
 * audio track: it copies a bundled "music/" track to the cache, reads its format, and turns audio
 * off if the channels or sample rate are not positive, which also clears the start offset and
 * repeat flag. It then builds overlays from the sticker items first and the text items second.
 * doProcess fixes the order of calls: initRecorder, start, processVideo, then processAudio.
 * recordAudio writes samples into the same recorder, and finishProcess stops and releases the
 * recorder and overlays.
 */
package com.velsavex.corevideo.collage;

import android.content.Intent;

import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corevideo.model.AudioInfo;
import com.velsavex.corevideo.model.item.OverlayItem;
import com.velsavex.corevideo.source.OverlayImage;
import com.velsavex.corevideo.storage.AudioUtils;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * Collage-level service on top of the shared video service: it holds the overlays, the chosen
 * audio format and the recorder, and leaves the recorder, video and audio steps to subclasses.
 */
public abstract class BaseVideoService extends com.velsavex.corevideo.service.BaseVideoService {
    /**
     * Built in initParams, with stickers before texts, so drawOverlays draws every text after
     * every sticker.
     */
    private List<OverlayImage> overlays;

    /**
     * Set in initParams only when the track's metadata reports audio and both format values are
     * positive; subclasses may set it again later.
     */
    protected boolean withAudio;
    /**
     * Format read from the chosen track in initParams; a subclass can pass it to the recorder it
     * builds.
     */
    protected int audioChannels, audioSampleRate;

    /**
     * Must be created by initRecorder before doProcess calls start on it; finishProcess sets it
     * back to null after releasing it.
     */
    protected FFmpegFrameRecorder recorder;

    @Override
    protected void cancelProcessing() {
        super.cancelProcessing();
        // Interrupting the worker makes the isInterrupted checks in recordAudio and the subclass
        // loops throw InterruptedException.
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    /**
     * Copies audio from audioPath into the recorder from audioStartUs on, optionally looping, and
     * stops once the output position passes videoDuration. Errors inside are logged and swallowed,
     * and the grabber is always released.
     */
    protected void recordAudio(long videoDuration) throws InterruptedException {
        // Checked on entry and again at the end, so a cancel that arrives while audio is off still
        // ends the export.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        if (withAudio) {
            logBuilder.append(" recordAudio():").append(audioChannels);
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(audioPath);
            try {
                Logger.debug("BaseService", "recordAudio() isRepeatAudio:" + audioRepeat);
                Logger.debug("BaseService", "recordAudio() videoDuration:" + videoDuration);
                grabber.start();
                int sampleRate = grabber.getSampleRate();
                // This local shadows the field, so samples are recorded with the grabber's own
                // channel count and rate, not with the format read in initParams.
                int audioChannels = grabber.getAudioChannels();
                Logger.debug("BaseService", "sampleRate:" + sampleRate + " audioChannels:" + audioChannels);
                logBuilder.append(" sampleRate:").append(sampleRate);
                logBuilder.append(" audioChannels:").append(audioChannels);
                logBuilder.append(" sampleFormat:").append(grabber.getSampleFormat());

                int restartCount = 0;
                if (audioStartUs > 0) {
                    grabber.setTimestamp(audioStartUs);
                }
                Frame audioFrame;
                // curTimestamp is the position of the last grabbed frame in the source;
                // baseRecordTime is the output time already filled by earlier passes.
                long curTimestamp = 0, baseRecordTime = 0;
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    audioFrame = grabber.grabSamples();
                    if (audioFrame == null) {
                        Logger.debug("BaseService", "frame==null, continue");

                        // repeat the audio from its start position, at most 50 times
                        if (audioRepeat && restartCount++ < 50) {
                            // With audioStartUs 2,000,000 and a pass ending at 10,000,000, that
                            // pass adds 8,000,000, so the next pass's first frame at 2,000,000
                            // maps to 8,000,000 in the output.
                            baseRecordTime += curTimestamp - audioStartUs;
                            Logger.debug("BaseService", "baseRecordTime:" + baseRecordTime + " curTimestamp:" + curTimestamp + " restart()");
                            grabber.restart();
                            if (audioStartUs > 0) {
                                grabber.setTimestamp(audioStartUs);
                            }
                        } else {
                            break;
                        }
                    } else {
                        curTimestamp = grabber.getTimestamp();
                        // position in the output, counting the earlier repeats
                        long recordTimestamp = baseRecordTime + curTimestamp - audioStartUs;
                        // The first frame past the video length ends the loop, so the track is cut
                        // to the video's length and not padded.
                        if (recordTimestamp > videoDuration) {
                            Logger.debug("BaseService", "curTimestamp > videoDuration.");
                            break;
                        }

                        // Frames without samples are skipped without moving the recorder or the
                        // progress.
                        if (audioFrame.samples != null) {
                            recorder.setTimestamp(recordTimestamp);
                            recorder.recordSamples(sampleRate, audioChannels, audioFrame.samples);

                            // Audio fills the last 5 points of progress: halfway through, 0.5 * 5
                            // + 95 gives 97.
                            progress = (int) (recordTimestamp * 1.0f / videoDuration * 5 + 95);
                            sendProcessStatus();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logError(e);
            } finally {
                try {
                    grabber.release();
                } catch (FrameGrabber.Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    protected void initParams(Intent intent) throws Exception {
        // The superclass fills audioPath, audioStartUs and audioRepeat, which the steps below read
        // and may change.
        super.initParams(intent);
        if (this.audioPath != null && this.audioPath.startsWith("music/")) {
            // FFmpegFrameGrabber cannot open a bundled asset track, so it is copied to a cache file.
            File cached = new File(getCacheDir(), ".music_" + new File(this.audioPath).getName());
            AssetUtils.copyToFile(this, this.audioPath, cached.getAbsolutePath());
            this.audioPath = cached.getAbsolutePath();
        }
        if (this.audioPath != null) {
            // Only the first value of the returned pair, whether audio exists, is used here.
            withAudio = AudioUtils.readMetadata(this, this.audioPath, logBuilder).first;
            if (withAudio) {
                AudioInfo info = AudioUtils.readAudioInfo(this.audioPath, logBuilder);

                audioChannels = info.channels;
                audioSampleRate = info.sampleRate;

                // A format with no positive channel count or sample rate is handled as a silent
                // track.
                if (audioChannels <= 0 || audioSampleRate <= 0) {
                    withAudio = false;
                }
            }
        }

        // With no audio the offset and repeat flag are cleared, so later code never loops or skips
        // into a track that is not recorded.
        if (!withAudio) {
            audioStartUs = 0;
            audioRepeat = false;
        }
        // The video stage spans 90 points of progress, between the 5 set in doProcess and the 95
        // where audio begins.
        progressScale = 90;

        Logger.debug("BaseService", "pAudioPath:" + this.audioPath + " paAudioStartUs:" + audioStartUs
                + " isRepeatAudio:" + audioRepeat + " audioChannel:" + audioChannels + " audioSampleRate:" + audioSampleRate);
        logBuilder.append(" pAudioPath:").append(this.audioPath);
        logBuilder.append(" paAudioStartUs:").append(audioStartUs);
        logBuilder.append(" isRepeatAudio:").append(audioRepeat);
        logBuilder.append(" withAudio:").append(withAudio);

        // Each overlay is prepared against videoWidth and videoHeight, so these must already be
        // set by the superclass call above.
        overlays = new ArrayList<OverlayImage>();
        List<OverlayItem> items = intent.getParcelableArrayListExtra("INTENT_STICKERS");
        if (items != null) {
            for (OverlayItem item : items) {
                OverlayImage img = new OverlayImage(item);
                img.prepare(videoWidth, videoHeight, this);
                overlays.add(img);
            }
        }
        items = intent.getParcelableArrayListExtra("INTENT_TEXTS");
        if (items != null) {
            for (OverlayItem item : items) {
                OverlayImage img = new OverlayImage(item);
                img.prepare(videoWidth, videoHeight, this);
                overlays.add(img);
            }
        }
    }

    protected abstract void initRecorder() throws Exception;

    protected abstract void processVideo() throws Exception;

    protected abstract void processAudio() throws Exception;

    /**
     * progress is the fraction of the timeline from 0 to 1, which each overlay receives.
     */
    protected void drawOverlays(IplImage image, float progress) {
        for (OverlayImage img : overlays) {
            img.drawOn(image, progress);
        }
    }

    @Override
    protected void doProcess() throws Exception {
        progress = 1;
        sendProcessStatus();

        initRecorder();

        // Without initRecorder assigning recorder first, this call fails on null.
        recorder.start();

        progress = 5;
        sendProcessStatus();

        long time = System.currentTimeMillis();
        // Video comes first: a subclass may replace the audio path during processVideo and measure
        // the video length from the recorder before processAudio runs.
        processVideo();
        Logger.debug("BaseService", "Video Processing Time:" + (System.currentTimeMillis() - time));

        time = System.currentTimeMillis();
        processAudio();
        Logger.debug("BaseService", "Audio Processing Time:" + (System.currentTimeMillis() - time));
    }

    @Override
    protected void finishProcess() {
        try {
            if (recorder != null) {
                // A failed stop still lets the recorder and the overlays be released.
                try {
                    // Stopping is attempted before release, and release follows whether or not
                    // stop failed.
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                    logBuilder.append("release()").append(e.getMessage());
                }
                recorder.release();
                // Clearing the field makes a second call skip the recorder.
                recorder = null;
            }

            if (overlays != null) {
                for (OverlayImage img : overlays) {
                    img.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logBuilder.append("release()").append(e.getMessage());
        }
    }
}
