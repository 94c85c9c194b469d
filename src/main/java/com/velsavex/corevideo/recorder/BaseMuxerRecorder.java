package com.velsavex.corevideo.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corevideo.model.VideoClip;
import com.xcsz.module.base.log.Logger;

import java.nio.ByteBuffer;

/**
 * Shares one MediaMuxer between encoder threads and starts it once both the audio and video sides
 * are ready. status follows the codes listed below.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BaseMuxerRecorder {
    protected StatusListener listener;
    private String audioPath;
    /**
     * Output path.
     */
    private String outputPath;
    private VideoClip[] clips;

    private float videoVolume;
    private boolean audioRepeat;
    private float videoSpeed = 1f;
    private int bitRate;
    private int keyFrameInterval = 1;

    private MediaMuxer muxer;
    private boolean muxerStarted;
    private boolean videoEncoderReady;
    private boolean audioEncoderReady;
    private float audioVolume;
    private int width;
    private int height;
    private long durationUs;
    private long audioStartUs;
    /**
     * 0 idle, 1 prepared, 2 recording, 3 failed, 4 stopping.
     */
    private int status = 0;
    /**
     * Collects a trace that dispose sends to Crashlytics.
     */
    StringBuffer log = new StringBuffer();

    public BaseMuxerRecorder() {
        log.append("Recorder").append(":");
    }

    public void prepare() throws Exception {
        Logger.debug("Recorder", "process()");
        // Each prepare creates a new muxer for outputPath and resets the started flag.
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxerStarted = false;
        status = 1;
    }

    /**
     * Clears both ready flags every time, and releases the muxer, started or not.
     */
    protected synchronized void stopMuxer() {
        Logger.debug("Recorder", "stopMuxer() muxerStarted:" + muxerStarted);
        log.append(" stopMuxer():").append(muxerStarted);
        audioEncoderReady = false;
        videoEncoderReady = false;
        if (muxer != null) {
            muxerStarted = false;
            Logger.debug("Recorder", "releaseMuxer Starts.");
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    log.append(e.getMessage());
                }
                muxer = null;
            }
            Logger.debug("Recorder", "releaseMuxer Ends.");
        }
    }

    public void stop() {
        stopMuxer();
    }

    /**
     * Sends the collected log to Crashlytics and makes the recorder idle again, so a failed
     * recorder can be prepared anew.
     */
    public void dispose() {
        Crashlytics.log(log.toString());
        status = 0;
    }

    public void onVideoFrame(long time) {
    }

    /**
     * Each side registers once. A repeat call for the same side returns -1 without touching the
     * muxer. A null format marks the side ready without adding a track and returns -1. Calls after
     * the muxer has started return -1 and are only logged. Synchronized, as the muxer takes one
     * track at a time; the first side's wait in startMuxer gives the lock up to the second.
     */
    public synchronized int addTrack(boolean video, MediaFormat mediaFormat) {
        Logger.debug("Recorder", "startMuxer() isVideo:" + video + " mediaFormat:" + mediaFormat);
        int trackIndex = -1;
        if (!muxerStarted) {
            if (video) {
                if (!videoEncoderReady) {
                    if (mediaFormat != null) {
                        trackIndex = muxer.addTrack(mediaFormat);
                    }
                    Logger.debug("Recorder", "Video track added:" + trackIndex);
                    videoEncoderReady = true;
                } else {
                    return trackIndex;
                }
            } else {
                if (!audioEncoderReady) {
                    if (mediaFormat != null) {
                        trackIndex = muxer.addTrack(mediaFormat);
                    }
                    Logger.debug("Recorder", "Audio track added:" + trackIndex);
                    audioEncoderReady = true;
                } else {
                    return trackIndex;
                }
            }
            // Blocks until the other side is ready too.
            startMuxer();
        } else {
            Logger.error("Recorder", "muxerStarted");
            log.append(" muxerStarted");
        }
        return trackIndex;
    }

    /**
     * wait releases the monitor so the other encoder can enter and start the muxer. There is no
     * overall timeout; an interrupt (a cancel) or a stop, which clears both flags, ends the wait.
     */
    private synchronized void startMuxer() {
        Logger.debug("Recorder", "startMuxer() audioEncoderReady:" + audioEncoderReady + " videoEncoderReady:" + videoEncoderReady);
        log.append(" audioEncoderReady:").append(audioEncoderReady);
        log.append(" videoEncoderReady:").append(videoEncoderReady);

        // Whichever encoder comes second starts the muxer; the first one waits for it.
        if (audioEncoderReady && videoEncoderReady) {
            if (!muxerStarted) {
                muxer.start();
                muxerStarted = true;
                setStatus(2);
                Logger.debug("Recorder", "muxer started.");

                // Wakes the waiting side before its 200 ms poll ends.
                this.notifyAll();
            }
        } else {
            while ((!audioEncoderReady || !videoEncoderReady) && (audioEncoderReady || videoEncoderReady)) {
                try {
                    this.wait(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    log.append(e.getMessage());
                    // A cancel ends the wait; the other side may never come.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * @return true if it's stopping, otherwise false.
     */
    public boolean isStopping() {
        return status == 4;
    }

    /**
     * @return true if it's idle, otherwise false.
     */
    public boolean isIdle() {
        return status == 0;
    }

    /**
     * @return true if it's recording, otherwise false.
     */
    public boolean isRecording() {
        return status == 2;
    }

    /**
     * @return true if it's prepared, otherwise false.
     */
    public boolean isPrepared() {
        return status == 1;
    }

    /**
     * The listener hears only real changes, and it is called before the field is updated.
     */
    protected void setStatus(int value) {
        if (listener != null && status != value) {
            Logger.debug("Recorder", "setStatus() status:" + value);
            listener.onStatusChanged(value);
        }
        status = value;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public interface StatusListener {
        void onStatusChanged(int status);

        void onFrameStart();
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setDurationUs(long durationUs) {
        this.durationUs = durationUs;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void setAudioStartUs(long audioStartUs) {
        this.audioStartUs = audioStartUs;
    }

    public long getAudioStartUs() {
        return audioStartUs;
    }

    public void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setClips(VideoClip[] clips) {
        this.clips = clips;
    }

    public VideoClip[] getClips() {
        return clips;
    }

    public void setVideoVolume(float videoVolume) {
        this.videoVolume = videoVolume;
    }

    public float getVideoVolume() {
        return videoVolume;
    }

    public void setAudioRepeat(boolean audioRepeat) {
        this.audioRepeat = audioRepeat;
    }

    public boolean isAudioRepeat() {
        return audioRepeat;
    }

    public void setVideoSpeed(float videoSpeed) {
        this.videoSpeed = videoSpeed;
    }

    public float getVideoSpeed() {
        return videoSpeed;
    }

    /**
     * The output time of a time on the clips' timeline: at video speed 2, 3000000 us of the clips
     * come out at 1500000 us.
     */
    public long getOutputTime(long timeUs) {
        return (long) (timeUs / videoSpeed);
    }

    /**
     * The video bitrate; 0 keeps the first clip's (or the encoder's default).
     */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    /**
     * Seconds between video key frames; 0 makes every frame a key frame.
     */
    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    /**
     * Samples that arrive before the muxer starts are dropped with an error log.
     */
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (muxerStarted) {
            muxer.writeSampleData(trackIndex, byteBuf, info);
        } else {
            Logger.error("Recorder", "muxerNotStarted");
        }
    }

    /**
     * Lets a recorder with no audio track start the muxer from the video track alone.
     */
    public void setAudioEncoderReady(boolean ready) {
        audioEncoderReady = ready;
    }

}
