/*
 * Converts one audio track into raw 16-bit PCM at the caller's channel count and sample rate, as
 * one task run on an executor. run decodes the track's time range into file, then widens samples
 * if needed, changes channels, and resamples, skipping any stage whose format already matches.
 * Results reach the waiting mixer through the track's hasError flag and the shared latch, which is
 * counted down in a finally block.
 */
package com.velsavex.corevideo.audio.mix;

import android.annotation.TargetApi;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.model.AudioInfo;
import com.velsavex.corevideo.audio.pcm.PcmCodecUtils;
import com.velsavex.corevideo.storage.AudioUtils;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CountDownLatch;

/**
 * Task: Decode audio to PCM, re-channel, re-sample.
 */

public class AudioAdjuster  implements Runnable{

    /**
     * Shared with the caller. run sets its hasError flag, which the mixer reads once the latch
     * opens.
     */
    private AudioInfo track;
    private int targetChannels;
    private int targetSampleRate;
    private File file;
    private int index;
    private CountDownLatch latch;
    private StringBuilder log;
    /**
     * Time of the previous step, so each logStep reports the milliseconds spent since the step
     * before it.
     */
    private long lastTimeMillis;

    AudioAdjuster(CountDownLatch latch, AudioInfo track, int index, int targetChannels, int targetSampleRate, File file){
        this.latch = latch;
        this.track = track;
        this.index = index;
        this.targetChannels = targetChannels;
        this.targetSampleRate = targetSampleRate;
        this.file = file;
        log = new StringBuilder("AudioAdjust"+index);
    }

    /**
     * Records a finished stage with the current size of file, then throws InterruptedException if
     * the thread was interrupted, so cancellation is noticed between stages.
     */
    private void logStep(String name) throws InterruptedException {
        String msg = "|"+index + name + AssetUtils.formatFileSize(file.length()) + " "
                + (System.currentTimeMillis() - lastTimeMillis);
        Logger.log("AudioAdjust", msg);
        log.append(msg);
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        lastTimeMillis = System.currentTimeMillis();
    }
    /**
     * The mixer calls this for each task when it reports a failure.
     */
    public void reportLog(){
        Crashlytics.log(log.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        String msg = " targetChannel:" + targetChannels +" targetSampleRate:" +
                targetSampleRate + track.toString();
        Logger.log("AudioAdjust", msg);
        log.append(msg);

        // The name carries index, so each task's scratch name differs. The finally block deletes
        // any leftover copy.
        File tmpPcmFile = FileNameUtil.getFile("tmp_pcm"+index+".pcm");
        lastTimeMillis = System.currentTimeMillis();
        try {
            if (track.hasAudio) {
                msg = index + " sampleRate:" + track.sampleRate + " channels:" + track.channels + " starts, startTime:" + track.startTime +
                        " endTime:" + track.endTime
                        + " fileSize:" + AssetUtils.formatFileSize(new File(track.path).length());
                Logger.log("AudioAdjust", msg);
            } else {
                log.append(" noAudio");
            }
            // A silent track still leaves an empty file behind, and the finally block still counts
            // the latch down after this return.
            if (!track.hasAudio) {
                file.createNewFile();
                return;
            }

            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // Any positive return other than 2 triggers upmixPcm below. A return of 2, zero or a
            // negative value leaves file as decoded.
            int bytesPerSample = PcmCodecUtils.decodeToPCM(track.path, file.getAbsolutePath(), track.startTime, track.endTime);
            logStep(" decodePCM:");

            log.append(" audioFormat:").append(bytesPerSample);
            msg = "audioFormat:" + bytesPerSample;
            Logger.log("AudioAdjust", msg);
            if (bytesPerSample != 2 && bytesPerSample > 0) {
                // Each stage writes to tmpPcmFile and then replaces file with it, so file always
                // holds the latest stage.
                AudioUtils.upmixPcm(file.getAbsolutePath(), tmpPcmFile.getAbsolutePath(), bytesPerSample);
                file.delete();
                tmpPcmFile.renameTo(file);
            }
             logStep(" re-format:");

            if (track.channels != targetChannels) {
                AudioUtils.copyPcmChunks(file.getAbsolutePath(), tmpPcmFile.getAbsolutePath(), track.channels, targetChannels);
                file.delete();
                tmpPcmFile.renameTo(file);
            }
            logStep(" re-channels:");

            // Resampling runs after re-channelling, so it is given targetChannels, not
            // track.channels.
            if (track.sampleRate != targetSampleRate) {
                AudioUtils.resamplePcm(file.getAbsolutePath(), tmpPcmFile.getAbsolutePath(), track.sampleRate, targetSampleRate, targetChannels);
                file.delete();
                tmpPcmFile.renameTo(file);
            }
            logStep(" resample:");

            // Success is judged only by file existing and being non-empty after the last stage.
            track.hasError = !file.exists() || file.length()<=0;
        } catch (ClosedByInterruptException e) {
            e.printStackTrace();
            log.append( e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            log.append( e.getMessage());
        } catch (Throwable e){
            e.printStackTrace();
            track.hasError = true;
            log.append( e.getMessage());
            Crashlytics.log(log.toString());
            Crashlytics.logException(e);
        }finally {
            // The count drops before cleanup and the final log, so the waiting mixer may already
            // proceed while this still deletes tmpPcmFile.
            latch.countDown();
            if(tmpPcmFile.exists()) tmpPcmFile.delete();
            msg = index + " countDown";
            log.append(msg);
            Logger.log("AudioAdjust", msg);
        }
    }
}
