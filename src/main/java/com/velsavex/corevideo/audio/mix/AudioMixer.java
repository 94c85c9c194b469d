/*
 * Builds one WAV file from a list of audio tracks, either by mixing them on top of each other or
 * by playing them one after another. call runs three steps in order. initParams picks the common
 * channel count and sample rate. mix starts one AudioAdjuster per track on the given executor and
 * waits on a shared latch for all of them. release then deletes the per-track PCM files. Converted
 * tracks are read as 16-bit little-endian samples, combined by mixPcm or concatPcm into an
 * intermediate PCM file, and wrapped into WAV. The fields trackFiles and hasAudio are set by mix
 * and read by both combining methods; release also uses trackFiles.
 */
package com.velsavex.corevideo.audio.mix;

import android.media.AudioFormat;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.model.AudioInfo;
import com.velsavex.corevideo.audio.pcm.WavWriter;
import com.velsavex.corevideo.storage.AudioUtils;
import com.xcsz.module.base.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AudioMixer implements Callable<String> {

    /**
     * Selects MODE_MIX or MODE_CONCAT. Any other value leaves the intermediate PCM empty.
     */
    private volatile int mode;
    private List<AudioInfo> tracks;
    /**
     * This is the common format every track is converted to, taken from
     * AudioUtils.getMinimalFormat in initParams, so initParams must run before mix.
     */
    private int minChannels;
    private int minSampleRate;
    private AudioAdjuster[] tasks;
    private File[] trackFiles;
    /**
     * Per track, this is true only when the track has audio, its adjuster reported no error, and
     * its PCM file exists.
     */
    private boolean hasAudio[];
    private ExecutorService executor;

    private StringBuilder log = new StringBuilder("AudioMixer");

    /**
     * The executor runs the per-track adjusters. If they do not all finish within the four-minute
     * wait in mix, the call fails.
     */
    public AudioMixer(List<AudioInfo> tracks,  ExecutorService executor, int mode){
        this.executor = executor;
        this.tracks = tracks;
        this.mode = mode;
    }

    private void initParams() {
        Logger.log("AudioMixer", "initParams()");
        AudioInfo info = AudioUtils.getMinimalFormat(tracks, log);
        minChannels = info.channels;
        minSampleRate = info.sampleRate;

        Logger.log("AudioMixer", "minChannels:" + minChannels);
        Logger.log("AudioMixer", "minSampleRate:" + minSampleRate);
        log.append(" minSampleRate:").append(minSampleRate);
        log.append(" minChannels:").append(minChannels);
        log.append(" numOfAudio:").append(tracks.size());
    }

    /**
     * Converts every track to the common format, then mixes or concatenates them into a WAV file.
     */
    private String mix()  throws Exception {
        Logger.log("AudioMixer", "mix()");

        // An empty track list is an error, while a list with no audible track returns null below.
        final int numOfAudio = tracks.size();
        if(numOfAudio==0) throw new RuntimeException("numOfAudio==0");

        boolean hasAnyAudio = false;
        for (int t = 0; t < numOfAudio; t++) {
            if(tracks.get(t).hasAudio) {
                hasAnyAudio = true;
                break;
            }
        }
        if(!hasAnyAudio) {
            Logger.log("AudioMixer", "No audio found.");
            return null;
        }

        trackFiles = new File[numOfAudio];
        tasks = new AudioAdjuster[numOfAudio];
        // There is one count per track. Each AudioAdjuster counts down once in its finally block,
        // including silent and failing tracks.
        CountDownLatch latch = new CountDownLatch(numOfAudio);
        for (int t = 0; t < numOfAudio; t++) {
            trackFiles[t] = FileNameUtil.getFile("pcm"+t+".pcm");
            tasks[t] = new AudioAdjuster(latch, tracks.get(t), t, minChannels, minSampleRate
                    ,trackFiles[t]);
            executor.execute( tasks[t]);
        }
        log.append(" await():");
        // A timeout throws TimeoutException, which call logs and reports before release runs.
        boolean done = latch.await(4, TimeUnit.MINUTES);
        log.append(done);
        Logger.logMessage("await() "+done);
        if(!done) throw new TimeoutException("Process audio takes too long time");

        // Input streams
        long len;

        hasAudio = new boolean[numOfAudio];
        float[] volumes = new float[numOfAudio];
        FileInputStream[] audioStreams = new FileInputStream[numOfAudio];
        long largestLen = 0;
        float volumeSum = 0;
        int longestTrack = 0;
        boolean[] repeats = new boolean[numOfAudio];
        boolean noAudio = true;
        for (int t = 0; t < numOfAudio; t++) {
            AudioInfo info = tracks.get(t);
            Logger.log("AudioMixer", "hasAudio:" + info.hasAudio + " hasError:" + info.hasError
                + " isRepeat:" + info.isRepeat );
            log.append(String.format(" [%s:%s, %s, %s, %s] ", t, info.hasAudio, info.hasError,
                    info.startTime, info.endTime));
            repeats[t] = info.isRepeat;
            // A failed or silent track gets no stream. mixPcm skips it, and concatPcm fills its
            // span with silence.
            hasAudio[t] = info.hasAudio && !info.hasError &&  trackFiles[t].exists();
            if(hasAudio[t]){
                audioStreams[t] = new FileInputStream(trackFiles[t].getAbsolutePath());
                // Raw volumes are summed for normalization in mixPcm. concatPcm uses them
                // unnormalized.
                volumeSum += volumes[t] = info.volume;
                // Length comes from the requested time range, not from the decoded file size.
                len = info.endTime - info.startTime;
                // Strict greater-than keeps the first of equally long tracks; longestTrack marks
                // the track whose end stops mixing.
                if ( len > largestLen  ) {
                    largestLen = len;
                    longestTrack = t;
                }
                noAudio = false;
            }
        }
        // Reached when every audible track failed conversion.
        if(noAudio) {
            log.append(" allError");
            return null;
        }

        File outPcmFile = FileNameUtil.getFile("out_pcm.pcm");
        FileOutputStream out = new FileOutputStream(outPcmFile.getAbsolutePath());
        BufferedOutputStream outputStream = new BufferedOutputStream(out, 64*1024);
        long time = System.currentTimeMillis();
        try{
            log.append(" mixing");
            Logger.log("AudioMixer",  "mixing");
            if (mode == MODE_MIX) {
                mixPcm(volumes, repeats, volumeSum, longestTrack, audioStreams, outputStream);
            } else if (mode == MODE_CONCAT){
                concatPcm(volumes, audioStreams, outputStream);
            }
        }finally {
            // A failed flush (a full disk) still closes every stream.
            try {
                outputStream.flush();
            } finally {
                out.close();
                for (int t = 0; t < audioStreams.length; t++) {
                    if (hasAudio[t])
                        audioStreams[t].close();
                }
            }
            // By now the buffer is empty and out is already closed, and closing a FileOutputStream
            // twice has no effect.
            outputStream.close();
            long timeTmp = System.currentTimeMillis();
            Logger.log("AudioMixer",  "mixing time:"+(timeTmp - time));
            log.append(" time:").append(timeTmp - time);
        }

        // Checked again so an interrupt arriving after the last sample is written still stops
        // before the WAV conversion.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

        log.append(" pcm2wav");
        Logger.log("AudioMixer", "pcm2wav");
        File wavFile = FileNameUtil.getFile("out_wav.wav");

        // Any channel count other than 2 is given a mono channel mask, while minChannels itself is
        // still passed as the count.
        int channelConfig = minChannels == 2? AudioFormat.CHANNEL_IN_STEREO: AudioFormat.CHANNEL_IN_MONO;
        WavWriter.pcmToWav(minSampleRate, channelConfig, minChannels, outPcmFile.getAbsolutePath(), wavFile.getAbsolutePath() );
        // Only the WAV is kept, and its path becomes the result of call.
        outPcmFile.delete();

        Logger.log("AudioMixer",  "pcm2wav done");
        log.append(wavFile.getAbsolutePath());
        log.append(" size:"+wavFile.length());
        return wavFile.getAbsolutePath();
    }

    public static final int MODE_MIX = 2;
    public static final int MODE_CONCAT = 1;

    /**
     * Writes each track's samples in list order, scaled by its raw volume and clamped to the
     * 16-bit range. A track without audio is replaced by zeros for its startTime to endTime span,
     * which the formula treats as microseconds: bytes = span × 2 × channels × rate / 1,000,000.
     * For example, 1,000,033 µs at 2 channels and 44100 Hz gives 176405 bytes, trimmed to 176404
     * so only whole 4-byte frames remain.
     */
    private void concatPcm(float[] volumes, FileInputStream[] streams, BufferedOutputStream out)
            throws IOException, InterruptedException {
        int sample, offset, low, high, value;
        int read = 0;
        int bufSize = 64*1024;
        byte[] buffer = new byte[bufSize];
        for (int t = 0; t < trackFiles.length; t++) {
            if(!hasAudio[t]) {
                AudioInfo track = tracks.get(t);
                long len = (track.endTime - track.startTime) * 2L * minChannels * minSampleRate/ 1000000;
                // Whole frames only, so the samples after the silence stay aligned.
                len -= len % (2L * minChannels);
                // Zeros are written one byte at a time, checking for interruption on each byte.
                for (int i = 0; i < len; i++) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    out.write(0);
                }
                continue;
            }
            while (true) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                read = streams[t].read(buffer);
                if(read <= 0) break;
                offset = 0;
                // The loop takes two bytes per sample, so an odd last byte of a chunk is not
                // written.
                while (offset < read - 1) {
                    low = buffer[offset++] & 0xff;
                    high = buffer[offset++] & 0xff;
                    value = (short) (low | (high << 8));
                    // Example: value 30000 at volume 1.5 gives 45000, which is clamped to 32767.
                    sample = (int) (value * volumes[t]);
                    if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
                    else if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
                    // Written back little-endian, low byte first, matching how it was read.
                    out.write(sample & 0xFF);
                    out.write((sample >>> 8)&0xFF);
                }
            }
        }
    }
    /**
     * Mixes all usable tracks sample by sample, reading one 64 KB chunk per track per pass, with
     * volumes normalized so they sum to 1. Mixing stops when the longest track reaches its end.
     * Shorter tracks either restart from the beginning when marked repeat, or fall silent.
     * Positions where no track contributes are skipped rather than written as silence.
     */
    private void mixPcm(float[] volumes, boolean[] repeats, float volumeSum, int longestTrack, FileInputStream[] streams
            , BufferedOutputStream out)  throws IOException, InterruptedException {
        int trackNum = volumes.length;
        int []readSizes = new int[trackNum];
        boolean[] fileEnds = new boolean[repeats.length];
        int sample, offset, low, high, value;
        int read = 0;
        int bufSize = 64*1024;
        byte[][] buffers = new byte[trackNum][bufSize];

        // normalize volumes
        for (int i = 0; i < volumes.length; i++) {
            // Example: volumes 1.0 and 0.5 sum to 1.5 and become about 0.667 and 0.333.
            volumes[i] = volumes[i] / volumeSum;
            Logger.log("AudioMixer", "volume:"+volumes[i]+" length:"+volumes.length);
        }

        boolean end = false;
        while (true) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            for (int t = 0; t < trackFiles.length; t++) {
                if(!hasAudio[t]) continue;
                // An ended track is not read again, and its readSizes entry stays -1, so it adds
                // nothing.
                if(!fileEnds[t]) {
                    readSizes[t] = streams[t].read(buffers[t]);
                }
                if(readSizes[t] ==-1) {
                    // Reaching the end of the longest track ends the mix at once, before this pass
                    // writes anything.
                    if(t == longestTrack) {
                        end = true;
                        break;
                    }
                    else if(repeats[t]){
                        streams[t].close();
                        streams[t] = new FileInputStream(trackFiles[t].getAbsolutePath());
                        readSizes[t] = streams[t].read(buffers[t]);
                    } else
                        fileEnds[t] = true;
                }
            }
            if(end) break; // use the longest audio file's length as the length standard

            // Offsets run over the full buffer size, and each track contributes only while offset
            // is below its own read size.
            read = buffers[0].length;

            offset = 0;
            while (offset < read - 1) {
                boolean hasSample  = false;
                sample = 0;
                for (int t = 0; t < buffers.length; t++) {
                    if (hasAudio[t] &&  offset < readSizes[t] && !fileEnds[t]) {
                        hasSample = true;
                        low = buffers[t][offset] & 0xff;
                        high = buffers[t][offset + 1] & 0xff;
                        value = (short) (low | (high << 8));
                        // The compound add converts the running total back to int after each
                        // track. Example: values 1000 and -3000 at 0.5 each give 500, then -1000.
                        sample += value * volumes[t];
                    }
                }

                // Only positions with at least one contributing track are written, so a pass with
                // short chunks yields fewer bytes instead of padded silence.
                if (hasSample) {
                    if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
                    else if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
                    out.write(sample & 0xFF);
                    out.write((sample >>> 8) & 0xFF);
                }
                offset += 2;
            }
        }
    }

    /**
     * Called from call's finally block, so the per-track PCM files are deleted after success,
     * failure or timeout.
     */
    private void release() {
        Logger.log("AudioMixer", "release");
        if(trackFiles!=null) for(File file: trackFiles) if(file.exists()) file.delete();
    }

    /**
     * Sends the mixer's log, then each adjuster's log, skipping tasks that were never created.
     */
    public void reportLog(){
        Crashlytics.log(log.toString());
        if(tasks!=null) for(AudioAdjuster task: tasks) if(task!=null) task.reportLog();
    }

    /**
     * Returns the WAV path, or null when there was no audio, every track failed, or an exception
     * was thrown. An interrupt is swallowed without reporting, while other exceptions are logged
     * to Crashlytics.
     */
    @Override
    public String call() {
        String path = null;
        try{
            long startTime = System.currentTimeMillis();
            initParams();
            path = mix();
            Logger.log("AudioMixer","Audio Mix Processing Time:"+ (System.currentTimeMillis() - startTime));
        }catch (InterruptedException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            log.append( e.getMessage());
            reportLog();
        }finally {
            release();
        }
        Logger.log("AudioMixer", " call() path:" + path);
        return path;
    }
}
