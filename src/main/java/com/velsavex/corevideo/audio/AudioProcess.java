/*
 * Builds the audio track of an exported video from the clips' own sound and an optional background
 * audio file. doWork reads an AudioInfo for the background and for each clip, and sets the sound's
 * length to the output video time. mergeModels and startMuxer then add one AAC track in a common
 * format. With both sources, the clips are joined by concatenateAudio, mixed with the background
 * by an AudioMixer on the executor, and the WAV result is encoded. With several clips alone, the
 * joined WAV is encoded; with one clip or background alone, writeAudioTrack writes it. A
 * non-interrupt failure after the track was added writes a one-byte end-of-stream sample. When no
 * track was added, addTrack(false, null) is called.
 */
package com.velsavex.corevideo.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.audio.mix.AudioMixer;
import com.velsavex.corevideo.audio.pcm.PcmCodecUtils;
import com.velsavex.corevideo.model.AudioInfo;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.storage.AudioUtils;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 导出时处理音轨：拼接片段音频、与背景音频混合后写入Muxer.
 */
public class AudioProcess extends BaseDecoder {

    /**
     * Runs the AudioMixer tasks and is also handed to each AudioMixer.
     */
    private volatile ExecutorService executor;
    /**
     * Kept, like concatTask, so onError can report the task's log. It is null until a mix starts.
     */
    private AudioMixer mixTask;
    private AudioMixer concatTask;

    public AudioProcess(BaseMuxerRecorder config, CountDownLatch countDownLatch, ExecutorService executor) {
        super(config, countDownLatch);
        this.executor = executor;
        log.append("AudioProcess");
    }

    /**
     * Builds an AAC-LC format from the merged sample rate, channels, bit rate and input size, then
     * registers it. The muxer's track index is returned for all later writes.
     */
    private int startMuxer(AudioInfo audioInfo) {
        log.append(" startMuxer() ");
        Logger.debug("AudioProcess", "startMuxer() " + audioInfo);
        MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioInfo.sampleRate, audioInfo.channels);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioInfo.bitRate);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioInfo.maxInputSize);
        AudioUtils.setAacConfig(audioFormat, MediaCodecInfo.CodecProfileLevel.AACObjectLC, audioInfo.sampleRate, audioInfo.channels);
        return config.addTrack(false, audioFormat);
    }

    /**
     * Every clip's info goes in, with or without audio, but the background only when its hasAudio
     * is set. Neither list passed in is changed.
     */
    private AudioInfo mergeModels(List<AudioInfo> clipAudios, AudioInfo audioModel) {
        List<AudioInfo> allAudios = new ArrayList<>();
        if (clipAudios.size() > 0) {
            allAudios.addAll(clipAudios);//为了不修改原list
        }
        if (audioModel.hasAudio) {
            allAudios.add(audioModel);
        }
        AudioInfo mediaFormat = AudioUtils.getMinimalFormat(allAudios, log);
        // getMinimalFormat leaves both at Integer.MAX_VALUE: AAC at 128 kbit/s, and samples as
        // large as the largest source's.
        mediaFormat.bitRate = 128000;
        // Takes the largest input size over all sources. For example, 8192 and 16384 give 16384.
        mediaFormat.maxInputSize = 0;
        for (AudioInfo info : allAudios) {
            mediaFormat.maxInputSize = Math.max(mediaFormat.maxInputSize, info.maxInputSize);
        }

        return mediaFormat;
    }

    /**
     * Returns an AudioInfo spanning totalTimeMs*1000 from its start, in its own format and at
     * audioModel's bit rate. With several clips, they are joined into one WAV file (in their common
     * format, from 0), and any failure or the 5-minute timeout gives hasAudio false. With one clip,
     * that clip's own AudioInfo is changed in place and returned, keeping its trim start. With
     * none, hasAudio is false.
     */
    private AudioInfo concatenateAudio(List<AudioInfo> clipAudios, AudioInfo audioModel, int totalTimeMs, float volume, StringBuilder log) throws InterruptedException {
        AudioInfo videoAudioModel = null;
        if (clipAudios.size() > 1) {
            videoAudioModel = new AudioInfo();
            String mixedWavFile = null;
            try {
                // Stored in the field before submitting, so onError can report its log if the wait
                // below fails.
                concatTask = new AudioMixer(clipAudios, executor, AudioMixer.MODE_CONCAT);
                Future<String> future = executor.submit(concatTask);
                try {
                    // A timeout raises TimeoutException, which the generic catch below swallows.
                    // mixedWavFile then stays null and hasAudio becomes false.
                    mixedWavFile = future.get(5, TimeUnit.MINUTES);
                } finally {
                    // A timeout or interrupt stops the task too; a finished one is left as is.
                    future.cancel(true);
                }
            } catch (InterruptedException e) {//cancel
                // Rethrown so that interrupting the export stops it instead of carrying on without
                // clip audio.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mixedWavFile != null) {
                File temp = new File(mixedWavFile);
                // A missing or empty result is treated like a failed join.
                if (temp.exists() && temp.length() > 0) {
                    // The result always goes to this fixed name, and any earlier file is deleted
                    // first.
                    File concatenateWavFile = FileNameUtil.getFile("concatenate_wav.wav");
                    if (concatenateWavFile.exists()) {
                        concatenateWavFile.delete();
                    }
                    temp.renameTo(concatenateWavFile);
                    Logger.debug("AudioProcess", "concatenateWavFile: " + concatenateWavFile.length());
                    log.append(" concatenateWavFile:").append(concatenateWavFile.length());
                    videoAudioModel.hasAudio = true;
                    videoAudioModel.path = concatenateWavFile.getAbsolutePath();
                    // AudioMixer converted every clip to their common format.
                    AudioInfo concatFormat = AudioUtils.getMinimalFormat(clipAudios, log);
                    videoAudioModel.sampleRate = concatFormat.sampleRate;
                    videoAudioModel.channels = concatFormat.channels;
                    Logger.debug("AudioProcess", videoAudioModel.toString());
                } else {
                    Logger.error("AudioProcess", "miaxedWavFile:" + temp.length());
                    videoAudioModel.hasAudio = false;
                }
            } else {
                videoAudioModel.hasAudio = false;
            }
        } else if (clipAudios.size() == 1) {
            // The same object that sits in clipAudios, so the endTime, volume and bitRate set
            // below change that list element.
            videoAudioModel = clipAudios.get(0);
        } else {
            videoAudioModel = new AudioInfo();
            videoAudioModel.hasAudio = false;
        }
        // For example, startTime 2000000 and totalTimeMs 12000 give endTime 14000000.
        videoAudioModel.endTime = videoAudioModel.startTime + totalTimeMs * 1000L;
        videoAudioModel.volume = volume;

        // The bit rate follows the merged format so the result matches the muxer track; sample
        // rate and channels stay the source's, so the mixer converts them.
        videoAudioModel.bitRate = audioModel.bitRate;
        return videoAudioModel;
    }

    private void writeAudioTrack(BaseMuxerRecorder config, int muxerAudioTrackIndex, AudioInfo audioInfo) throws IOException, InterruptedException {
        String inMime = audioInfo.mimeType;
        String outMime = "audio/mp4a-latm";
        Logger.debug("AudioProcess", "inMime:" + inMime + " outMime:" + outMime);
        log.append(" inMime:").append(inMime).append(" outMime:").append(outMime);
        log.append(" audioPath:").append(audioInfo.path);
        // Sources whose MIME is not AAC go through AudioUtils.exportAudio. AAC sources go to
        // PcmCodecUtils.writeAudioTrack with the same start and end; a repeated source shorter
        // than the window starts over from 0 one AAC frame (1024 samples) after its last sample.
        if (!outMime.equals(inMime)) {
            AudioUtils.exportAudio(config, audioInfo.path, muxerAudioTrackIndex, audioInfo, audioInfo.startTime, audioInfo.endTime, log);
        } else {
            // For example, startTime 2000000 and endTime 14000000 give a window of 12000000 µs.
            long windowUs = audioInfo.endTime - audioInfo.startTime;
            long lastUs = PcmCodecUtils.writeAudioTrack(config, audioInfo.path, muxerAudioTrackIndex, audioInfo.startTime, audioInfo.endTime, 0);
            while (audioInfo.isRepeat && lastUs < windowUs) {
                // At 44100 Hz one frame is 1024 * 1000000 / 44100 = 23219 µs (integer division).
                // So a last time of 10000000 starts the next copy at 10023219, and its end of
                // windowUs - offsetUs makes it stop at the window.
                long offsetUs = lastUs + 1024 * 1000000L / audioInfo.sampleRate;
                lastUs = PcmCodecUtils.writeAudioTrack(config, audioInfo.path, muxerAudioTrackIndex, 0, windowUs - offsetUs, offsetUs);
            }
        }
    }

    @Override
    protected void onError(Exception e) {
        if (mixTask != null) {
            mixTask.reportLog();
        }
        if (concatTask != null) {
            concatTask.reportLog();
        }
        super.onError(e);
    }

    @Override
    protected void doWork() throws ClosedByInterruptException, InterruptedException {
        String audioPath = this.config.getAudioPath();
        AudioInfo audioModel = AudioUtils.readAudioInfo(audioPath, log);
        float audioVolume = this.config.getAudioVolume();
        // The background takes the configured volume, start and repeat flag. Clips always get
        // volume 1 here, and their volume is set later in concatenateAudio.
        audioModel.volume = audioVolume;
        long audioStartUs = this.config.getAudioStartUs();
        audioModel.startTime = audioStartUs;
        audioModel.isRepeat = this.config.isAudioRepeat();

        List<AudioInfo> clipAudios = new ArrayList<>();
        // The clips' own sound cannot be played at another speed, so a speed other than 1 drops it.
        VideoClip[] clipsInfo = this.config.getVideoSpeed() == 1f ? this.config.getClips() : null;
        boolean hasVideoAudio = false;
        if (clipsInfo != null) {
            for (VideoClip videoClip : clipsInfo) {
                AudioInfo videoAudioModel = AudioUtils.readAudioInfo(videoClip.path, log);
                // Clip bounds are converted from ms to µs. For example, startMs 2000 and endMs 7000
                // give 2000000 to 7000000 µs.
                videoAudioModel.startTime = videoClip.startMs * 1000L;
                videoAudioModel.endTime = videoClip.endMs * 1000L;
                videoAudioModel.volume = 1f;
                // Becomes true if at least one clip has audio. Clips without audio still stay in
                // the list.
                if (!hasVideoAudio && videoAudioModel.hasAudio) {
                    hasVideoAudio = true;
                }
                clipAudios.add(videoAudioModel);
            }
        }

        // The sound lasts as long as the video comes out.
        long outputDurationUs = this.config.getOutputTime(this.config.getDurationUs());
        // Integer division drops the remainder: 12,999 gives 12, so endTime becomes
        // startTime + 12000.
        int totalTimeMs = (int) (outputDurationUs / 1000);
        Logger.debug("AudioProcess", "totalTimeMs:" + totalTimeMs);
        // For example, a start of 3000000 µs and totalTimeMs 12000 give an end of 15000000.
        audioModel.endTime = audioModel.startTime + (totalTimeMs * 1000L);

        int muxerAudioTrackIndex = -1;
        try {
            Logger.debug("AudioProcess", "hasVideoAudio:" + hasVideoAudio + " audioModel:" + audioModel.hasAudio);
            // With no audio anywhere, nothing is written here, and the finally block handles the
            // missing track.
            if (hasVideoAudio || audioModel.hasAudio) {
                AudioInfo outputFormat = mergeModels(clipAudios, audioModel);
                muxerAudioTrackIndex = startMuxer(outputFormat);
                AudioInfo videoAudioModel;
                if (hasVideoAudio && audioModel.hasAudio) {
                    videoAudioModel = concatenateAudio(clipAudios, outputFormat, totalTimeMs, this.config.getVideoVolume(), log);
                    String mixedWavFile = null;
                    if (videoAudioModel.hasAudio) {
                        List<AudioInfo> audios = new ArrayList<>();
                        audios.add(videoAudioModel);
                        audios.add(audioModel);
                        // The joined clip audio goes first and the background second.
                        mixTask = new AudioMixer(audios, executor, AudioMixer.MODE_MIX);
                        Future<String> future = executor.submit(mixTask);
                        try {
                            // A timeout or task failure is not caught here. It reaches the outer
                            // generic catch, which writes the one-byte sample.
                            mixedWavFile = future.get(5, TimeUnit.MINUTES);
                        } finally {
                            future.cancel(true);
                        }
                    }
                    if (mixedWavFile != null) {
                        PcmCodecUtils.encodePCM(this.config, new File(mixedWavFile), outputFormat.sampleRate, outputFormat.channels, outputFormat.bitRate, muxerAudioTrackIndex);
                    } else if (audioModel.hasAudio) {
                        log.append(" mixPath=null ").append(audioModel.hasAudio).append(videoAudioModel.hasAudio);
                        Logger.error("AudioProcess", "mixPath==null audioModel.hasAudio:" + audioModel.hasAudio + " videoModel.hasAudio:" + videoAudioModel.hasAudio);
                        writeAudioTrack(this.config, muxerAudioTrackIndex, audioModel);
                    } else if (videoAudioModel.hasAudio) {
                        writeAudioTrack(this.config, muxerAudioTrackIndex, videoAudioModel);
                    }
                } else if (hasVideoAudio && clipAudios.size() > 1) {//只有多个视频拼接.
                    videoAudioModel = concatenateAudio(clipAudios, outputFormat, totalTimeMs, this.config.getVideoVolume(), log);
                    if (videoAudioModel.hasAudio) {
                        PcmCodecUtils.encodePCM(this.config, new File(videoAudioModel.path), videoAudioModel.sampleRate, videoAudioModel.channels, videoAudioModel.bitRate, muxerAudioTrackIndex);
                    } else {
                        Logger.error("AudioProcess", "vAudioModel.hasAudio[false]" + videoAudioModel);
                        log.append(" (error)vAudioModel.hasAudio[false]");
                    }
                } else {//单个视频或仅有背景音频
                    // Reached with one clip that has audio, or with the background alone.
                    writeAudioTrack(this.config, muxerAudioTrackIndex, hasVideoAudio ? clipAudios.get(0) : audioModel);
                }
            }
        } catch (InterruptedException ie) {
            // Interrupts are rethrown instead of falling into the dummy write below, so cancelling
            // still stops the work.
            throw ie;
        } catch (ClosedByInterruptException ce) {
            throw ce;
        } catch (Exception e) {
            log.append(" writeDummyAudio:").append(muxerAudioTrackIndex);
            log.append(e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
            // If a track was added, it gets one zero byte at time 0 flagged as end of stream, so
            // it is not left without samples.
            if (muxerAudioTrackIndex != -1) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                byteBuffer.put((byte) 0);
                byteBuffer.flip();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.presentationTimeUs = 0;
                bufferInfo.size = byteBuffer.limit();
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;

                this.config.writeSampleData(muxerAudioTrackIndex, byteBuffer, bufferInfo);
            }
        } finally {
            Logger.debug("AudioProcess", "finally muxerAudioTrackIndex=" + muxerAudioTrackIndex);
            log.append(" finally ");
            // Reached on every path that added no track, both when no source has audio and when
            // the failure came before startMuxer.
            if (muxerAudioTrackIndex == -1) {
                this.config.addTrack(false, null);//没有音频轨道
            }
        }
    }

    @Override
    protected void cleanup() {
        Logger.debug("AudioProcess", "finally");
    }

}
