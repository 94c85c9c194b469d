/*
 * Encodes 44.1 kHz mono PCM into AAC-LC at 128 kbit/s and writes the packets to the muxer held by
 * config. A capture thread pushes PCM through queueAudio into the codec's input buffers. Meanwhile
 * the doWork loop creates and starts the codec, registers the audio track when the output format
 * arrives, and writes each data packet whose timestamp does not go backwards. The codec and
 * running fields are shared between these threads. queueAudio and cleanup lock the instance, and
 * so does the interrupt path that clears running, so no input reaches a codec that is ending or
 * stopped.
 */
package com.velsavex.corevideo.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.audio.pcm.CodecUtils;
import com.xcsz.module.base.log.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * 音频采集编码
 */
public class AudioEncoder extends BaseDecoder {

    /**
     * Null until doWork creates it, so PCM queued before then is dropped. Volatile because
     * queueAudio reads it from the capture thread.
     */
    private volatile MediaCodec codec;
    /**
     * True only from codec.start() until a stop request, the end-of-stream output or cleanup.
     */
    private volatile boolean running;
    /**
     * -1 means no packet has been seen yet. The first queueAudio call sets it, and nothing in this
     * class sets it back.
     */
    private long startTimeUs = -1;

    public AudioEncoder(BaseMuxerRecorder config, CountDownLatch countDownLatch) {
        super(config, countDownLatch);
        log.append("AudioEncoder");
    }

    /**
     * Called from the capture thread. Timestamps are rebased so the first packet is at 0. For
     * example, pcmTimeUs 5,000,000 then 5,023,220 gives 0 and 23,220. Input is dropped while codec
     * is null or not running. Synchronized with cleanup and the end of stream, so nothing is queued
     * after either.
     */
    public synchronized void queueAudio(byte[] input, long pcmTimeUs) {
        if (startTimeUs == -1) {
            startTimeUs = pcmTimeUs;
        }
        long presentationTimeUs = pcmTimeUs - startTimeUs;//相对于首个采样的时间
        if ((codec != null) && running) {
            // Waits at most 2500 µs for a free input buffer. On timeout the id is negative and the
            // packet is dropped with the error below.
            int inputBufferId = codec.dequeueInputBuffer(2500L);//返回空闲input buffer id

            if (inputBufferId >= 0 && input != null) {
                ByteBuffer inputBuffer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = codec.getInputBuffer(inputBufferId);
                } else {
                    inputBuffer = codec.getInputBuffers()[inputBufferId];
                }

                if (inputBuffer != null) {
                    // Measured before clear(), so a packet longer than the buffer's current limit
                    // is cut to that limit. For example, a 2048-byte packet against a 16000-byte
                    // limit is copied whole.
                    int inputLength = input.length <= inputBuffer.limit() ? input.length : inputBuffer.limit();
                    inputBuffer.clear();//Sets the limit to the capacity and the position to zero.
                    inputBuffer.put(input, 0, inputLength);
                    codec.queueInputBuffer(inputBufferId, 0, inputLength, presentationTimeUs, 0);//压入到编码器的输入队列
                }
            } else {
                Logger.error("AudioEncoder", "Lost audio data.");
            }
        }
    }

    @Override
    protected void doWork() throws Exception {

        // AAC-LC at 44100 Hz, one channel, 128 kbit/s. Input buffers hold up to 4000 * 4 = 16000
        // bytes, well above the poller's 2048-byte packets.
        MediaFormat audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        // 输入缓冲区的大小
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4000 * 4);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000); //比特率，用于 AAC 和 MP3 等压缩音频格式。它用于计算编码音频缓冲区的大小
        codec = CodecUtils.createEncoder(audioFormat, "audio/mp4a-latm", log);
        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        log.append(" start()");
        // Set only after start(), so queueAudio never feeds a codec that has not started.
        running = true;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Timestamp of the last packet written. Later packets stamped earlier are logged and
        // skipped, so written times never decrease.
        long lastTime = 0;
        // Stays -1 until the codec reports its output format.
        int muxerAddAudioTrackIndex = -1;
        // Makes sure exactly one end-of-stream buffer is queued.
        boolean endQueued = false;
        while (true) {
            // Stopping interrupts this thread. The interrupt is cleared so the codec can still be
            // drained: input ends with an end-of-stream buffer, and what the codec holds is
            // written until that flag comes out.
            if (Thread.interrupted()) {
                // Taking the same lock as queueAudio means any input call in progress finishes
                // first. After that, queueAudio sees running false and drops its data.
                synchronized (this) {
                    running = false;
                }
            }
            if (!running && !endQueued) {
                // If no buffer is free, this is retried on the next pass of the loop.
                int inputBufferId = codec.dequeueInputBuffer(2500L);
                if (inputBufferId >= 0) {
                    codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endQueued = true;
                }
            }
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 2500L);
            Logger.debug("AudioEncoder", "encode outputBufferId = " + outputBufferId);
            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 暂无输出，继续等待
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();//Subsequent data will conform to new format.
                // The output format carries the codec's setup data. That is why buffers flagged
                // CODEC_CONFIG are not written below.
                muxerAddAudioTrackIndex = config.addTrack(false, format);
            } else if (outputBufferId < 0) {
                Logger.error("AudioEncoder", "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferId);
            } else {
                ByteBuffer outputBuffer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    outputBuffer = codec.getOutputBuffer(outputBufferId);
                } else {
                    outputBuffer = codec.getOutputBuffers()[outputBufferId];
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Logger.debug("AudioEncoder", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // A size of 0 makes the write condition below fail, so the buffer is only
                    // released.
                    bufferInfo.size = 0;
                }

                // For example, with lastTime 46440 a packet stamped 23220 is logged and skipped.
                // An empty end-of-stream buffer also lands in the error branch.
                if (outputBuffer != null && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= lastTime) {//仅写入size > 0的数据.
                    config.writeSampleData(muxerAddAudioTrackIndex, outputBuffer, bufferInfo);
                    lastTime = bufferInfo.presentationTimeUs;
                }else{
                    Logger.error("AudioEncoder", "size:"+bufferInfo.size+" pTime:"+bufferInfo.presentationTimeUs+" lastTime:"+lastTime);
                }

                // Every output buffer goes back to the codec, whether it was written or not.
                codec.releaseOutputBuffer(outputBufferId, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    running = false;
                    Logger.debug("encoderDone");
                    log.append(" done()");
                    break;
                }
            }
        }
    }

    @Override
    protected synchronized void cleanup() {
        // Cleared under the lock before stop(), so no queueAudio call can touch the codec while it
        // stops or is released.
        running = false;
        if (codec != null) {
            codec.stop();
            codec.release();
        }
    }
}
