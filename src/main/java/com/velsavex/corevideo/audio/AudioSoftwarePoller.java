/*
 * Reads 44.1 kHz mono 16-bit PCM from the microphone in 2048-byte packets until its thread is
 * interrupted. Each packet is handed to AudioEncoder.queueAudio with a microsecond timestamp.
 * cleanup releases the AudioRecord.
 */
package com.velsavex.corevideo.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.xcsz.module.base.log.Logger;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 在子线程中循环读取麦克风的PCM数据，交给AudioEncoder编码。
 */
public class AudioSoftwarePoller extends BaseDecoder {

    private volatile AudioEncoder encoder;
    private AudioRecord recorder;

    public AudioSoftwarePoller(BaseMuxerRecorder config, AudioEncoder encoder) {
        // Passes a null latch to the base class, unlike the encoder and the export processor.
        super(config, null);
        this.encoder = encoder;
        log.append("AudioSoftwarePoller");
    }

    @Override
    protected void doWork() {
        int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize;
        // The minimum buffer is rounded up to a multiple of 2048 and then doubled. For example,
        // 50000 gives 2 * (24 + 1) * 2048 = 102400. Any minimum at or below 49152 gets 49152.
        if (minBufferSize > 3 * 2048 * 8) {
            bufferSize = 2 * (minBufferSize / 2048 + 1) * 2048;
        } else {
            bufferSize = 3 * 2048 * 8;//48k
        }

        // Starts with 25 ready 2048-byte arrays. Each pass takes one and none are put back, so
        // from the 26th packet on, each pass allocates a new array.
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(50);
        for (int i = 0; i < 25; i++) {
            queue.add(new byte[2048]);
        }

        Logger.debug("AudioSoftwarePoller", "minBufferSize:" + minBufferSize + " bufferSize:" + bufferSize);
        log.append(" minBufferSize:").append(minBufferSize);
        log.append(" bufferSize:").append(bufferSize);

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recorder.startRecording();

        boolean errorLogged = false;
        while (!Thread.currentThread().isInterrupted()) {
            byte[] packet;
            if (queue.isEmpty()) {
                packet = new byte[2048];
            } else {
                packet = queue.poll();
            }

            // In AudioRecord's default blocking mode this waits until data arrive, which paces the
            // loop.
            int readResult = recorder.read(packet, 0, packet.length);
            if (readResult == AudioRecord.ERROR_BAD_VALUE
                    || readResult == AudioRecord.ERROR_INVALID_OPERATION) {
                Logger.error("AudioSoftwarePoller", "poll() readResult:" + readResult);
                if (!errorLogged) {
                    errorLogged = true;
                    log.append(" poll() error:").append(readResult);
                }
            }
            // Stamped in microseconds after the read returns. AudioEncoder rebases it to the first
            // packet. A short read queues only the bytes read; a failed one queues the packet's
            // zeros, so the sound keeps time with the video.
            encoder.queueAudio(readResult > 0 && readResult < packet.length ? Arrays.copyOf(packet, readResult) : packet,
                    System.nanoTime() / 1000);
        }
    }


    @Override
    protected void cleanup() {
        Logger.debug("AudioSoftwarePoller", "release().");
        try {
            if (recorder != null) {
                // The listener is cleared before release(), and the field is nulled so a second
                // cleanup does nothing.
                recorder.setRecordPositionUpdateListener(null);
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            release();
            Crashlytics.logException(e);
        }
    }

}
