/*
 * Moves audio between MediaExtractor, MediaCodec and a BaseMuxerRecorder through three static
 * routines that share no state. encodePCM feeds the samples of a file to an AAC encoder and hands
 * each encoded buffer to the recorder, deleting the file at the end. writeAudioTrack copies
 * already-compressed samples from a media file or bundled asset straight into the recorder and
 * shifts their timestamps. decodeToPCM decodes a time range of a track into a headerless PCM file
 * and reports its sample width. Each routine creates its own extractor and codec, frees them in a
 * finally block, and polls the thread's interrupt flag so it can stop early with
 * InterruptedException.
 */
package com.velsavex.corevideo.audio.pcm;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.storage.AudioUtils;
import com.velsavex.corevideo.storage.VideoHelper;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PcmCodecUtils {

    /**
     * Used both to build the output format and to pick the encoder in encodePCM.
     */
    private static final String AAC_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;

    /**
     * Encodes the audio track of the given file to AAC and writes it to the recorder; the file is deleted afterwards.
     */
    public static void encodePCM(BaseMuxerRecorder recorder, final File file, final int sampleRate, final int channelCount,
                                  final int aacBitrate, final int muxerIndex) throws IOException, InterruptedException {

        Logger.debug("PcmCodecUtils", "encodePCM()");
        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getAbsolutePath());

        // A negative index means no audio track. The input file is still deleted and the extractor
        // released before the exception, because the try/finally below has not been entered yet.
        final int trackIndex = CodecUtils.findTrackIndex(extractor, true);
        if (trackIndex < 0) {
            file.delete();
            extractor.release();
            throw new RuntimeException("Audio track not found");
        }
        extractor.selectTrack(trackIndex);

        final MediaFormat pcmFormat = extractor.getTrackFormat(trackIndex);
        // The source track's max input size is reused as the encoder's KEY_MAX_INPUT_SIZE, so the
        // encoder's input buffers are sized for the samples read from this track.
        final int maxInputSize = AudioUtils.getMaxInputSize(pcmFormat);

        Logger.debug("PcmCodecUtils", "pcmFormat:" + pcmFormat);

        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        //選擇編碼器
        final MediaFormat encodeFormat = MediaFormat.createAudioFormat(AAC_MIME, sampleRate, channelCount);
        // Output is AAC-LC at the caller's bitrate. sampleRate and channelCount describe the input
        // samples, which are passed through unconverted, so they must match the file's layout.
        encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, aacBitrate);
        encodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        encodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

        Logger.debug("PcmCodecUtils", "encodeFormat:" + encodeFormat);

        // CodecUtils.createEncoder picks the codec. configure and start must both run before any
        // buffer is dequeued.
        final MediaCodec encoder = CodecUtils.createEncoder(encodeFormat, AAC_MIME, null);
        encoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        final String encoderName = encoder.getName();
        Logger.debug("PcmCodecUtils", "encoderName:" + encoderName);

        boolean encoderInputDone = false;
        boolean encoderDone = false;

        // Starts at -1 so the first encoded buffer with any non-negative timestamp passes the
        // ordering check below.
        long pTimeUs, lastPTimeUs = -1;

        try {
            // Each pass offers at most one input sample and then drains the output that is ready.
            // The loop ends only when the encoder emits its end-of-stream buffer.
            while (!encoderDone) {
                // isInterrupted does not clear the flag, so the caller still sees the interrupt
                // after the exception and the finally cleanup.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                int inputIndex, outputIndex;
                ByteBuffer inputBuffer, outputBuffer;

                // feed input
                inputIndex = encoder.dequeueInputBuffer(2500L);
                // Input stops being fed once the end-of-stream marker is queued. A dequeue that
                // times out returns a negative index, and the pass then only drains output.
                if (!encoderInputDone && inputIndex >= 0) {
                    // Lollipop and later fetch the single input buffer; older releases index the
                    // shared buffer array.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffer = encoder.getInputBuffer(inputIndex);
                    } else {
                        inputBuffer = encoder.getInputBuffers()[inputIndex];
                    }

                    if (inputBuffer != null) {
                        inputBuffer.clear();

                        pTimeUs = extractor.getSampleTime();
                        final int inputSize = extractor.readSampleData(inputBuffer, 0);

                        // A negative sample time or a negative read size each mean the extractor
                        // has no samples left.
                        boolean end = pTimeUs < 0 || inputSize < 0;


                        if (end) {
                            // End of stream is signalled by an empty buffer that carries only the
                            // flag.
                            encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            encoderInputDone = true;
                        } else {
                            // On older releases the buffer's position and limit are set by hand so
                            // they cover exactly the bytes read.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffer.position(0);
                                inputBuffer.limit(inputSize);
                            }
                            final int flags = extractor.getSampleFlags();
                            // The extractor's sample time and flags pass through unchanged, so
                            // encoded timestamps follow the source file.
                            encoder.queueInputBuffer(inputIndex, 0, inputSize, pTimeUs, flags);
                            extractor.advance();
                        }
                    } else {
                        Logger.error("PcmCodecUtils", " inputBuffer == null");
                    }
                }

                // feed output
                outputEach:
                while (true) {
                    // Keeps draining until nothing is ready within 2.5 ms (INFO_TRY_AGAIN_LATER)
                    // or the end-of-stream buffer arrives.
                    outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 2500L);

                    switch (outputIndex) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break outputEach;

                        // The new format is only logged; the recorder track at muxerIndex is not
                        // changed here.
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            final MediaFormat newFormat = encoder.getOutputFormat();
                            String msg = "audio decode newFormat = " + newFormat;
                            Logger.log(msg);
                            break;
                        default:
                            // Other negative codes, such as a buffers-changed notice, are logged
                            // and draining goes on.
                            if (outputIndex < 0) {
                                msg = "unexpected result from audio decoder.dequeueOutputBuffer: " + outputIndex;
                                Logger.log(msg);
                            } else {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    outputBuffer = encoder.getOutputBuffer(outputIndex);
                                } else {
                                    outputBuffer = encoder.getOutputBuffers()[outputIndex];
                                }

                                // Codec-specific data is dropped by setting its size to zero. It
                                // then fails the size check below and never reaches the recorder,
                                // but the buffer is still released.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    Logger.debug("PcmCodecUtils", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                                    bufferInfo.size = 0;
                                }


                                // Only non-empty buffers whose timestamp is not earlier than the
                                // last written one are muxed. For example, after a buffer at 46000
                                // us, one at 23000 us is logged and dropped, while another at
                                // 46000 us is written.
                                if (outputBuffer != null && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= lastPTimeUs) {
                                    recorder.writeSampleData(muxerIndex, outputBuffer, bufferInfo);
                                    lastPTimeUs = bufferInfo.presentationTimeUs;
                                } else {
                                    Logger.error("PcmCodecUtils", "size:" + bufferInfo.size + " pTime:" + bufferInfo.presentationTimeUs + " lastTime:" + lastPTimeUs);
                                }

                                // Every dequeued output buffer goes back to the codec, written or
                                // not, before the end-of-stream check.
                                encoder.releaseOutputBuffer(outputIndex, false);
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    // When EOS come.
                                    encoderDone = true;
                                    Logger.log("encoderDone");
                                    break outputEach;
                                }
                            }
                    }
                }
            }
        } finally {
            // Runs on success, on interrupt and on codec errors alike: the input file is removed,
            // and the extractor and encoder are stopped and released.
            file.delete();
            extractor.release();
            encoder.stop();
            encoder.release();
        }
    }

    /**
     * Copies the audio samples between presentationTime and finishTime to the recorder, shifted by pTimeOffset.
     * Returns the presentation time of the last written sample.
     */
    public static long writeAudioTrack(BaseMuxerRecorder recorder, String musicPath, final int audioIndex, long presentationTime, final long finishTime, final long pTimeOffset) throws InterruptedException, IOException {
        Logger.debug("PcmCodecUtils", "writeAudioTrack()");

        final MediaExtractor extractor = new MediaExtractor();

        try {
            // Paths that begin with music/ are bundled assets opened through VideoHelper's cached
            // instance. Any other string goes to the extractor as a file path.
            if (musicPath.startsWith("music/")) {
                AssetFileDescriptor afd = VideoHelper.getCachedInstance().openAsset(musicPath);
                extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The extractor keeps its own copy, so the descriptor is closed at once.
                afd.close();
            } else {
                extractor.setDataSource(musicPath);
            }

            // Unlike in encodePCM, a missing track throws inside the try, so the finally still
            // releases the extractor.
            int trackIndex = CodecUtils.findTrackIndex(extractor, true);
            if (trackIndex < 0) {
                throw new RuntimeException("Audio track not found");
            }

            extractor.selectTrack(trackIndex);
            // Seeking to the previous sync sample can land before presentationTime. The loop skips
            // those earlier samples.
            extractor.seekTo(presentationTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            final MediaFormat pcmFormat = extractor.getTrackFormat(trackIndex);

            final int pcmMaxInputSize = AudioUtils.getMaxInputSize(pcmFormat);
            // A single direct buffer, sized from the track's max input size, is reused for every
            // sample.
            final ByteBuffer sampleBuffer = ByteBuffer.allocateDirect(pcmMaxInputSize);

            // If no sample gets written, pTimeOffset itself is returned.
            long lastTimeUs = pTimeOffset;

            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Runs until the range or the track ends and returns the last written timestamp. An
            // interrupt leaves the loop and throws below with the flag still set.
            while (!Thread.currentThread().isInterrupted()) {
                long sampleTime = extractor.getSampleTime();
                // -1 is the extractor's end-of-track value.
                if (sampleTime == -1) {
                    return lastTimeUs;
                }

                if (sampleTime < presentationTime) { // start from sync point
                    extractor.advance();
                    continue;
                }

                // finishTime is compared with source time and is inclusive: a sample exactly at
                // finishTime is still copied.
                if (sampleTime > finishTime) {
                    return lastTimeUs;
                }

                sampleBuffer.clear();
                // Source time is shifted so that presentationTime lands on pTimeOffset. For
                // example, presentationTime 2,000,000, pTimeOffset 10,000,000 and a sample at
                // 2,500,000 give 10,500,000.
                bufferInfo.presentationTimeUs = pTimeOffset + (sampleTime - presentationTime);
                bufferInfo.flags = extractor.getSampleFlags();
                bufferInfo.size = extractor.readSampleData(sampleBuffer, 0);

                // sampleTime is at least presentationTime here, so a negative timestamp can only
                // come from a negative pTimeOffset. Either that or a failed read ends the copy.
                if (bufferInfo.presentationTimeUs < 0 || bufferInfo.size < 0) {
                    return lastTimeUs;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    sampleBuffer.position(0);
                    sampleBuffer.limit(bufferInfo.size);
                }

                // The compressed sample goes to the recorder as it is, with no decoding or
                // re-encoding, so the track at audioIndex receives this source's own encoding.
                recorder.writeSampleData(audioIndex, sampleBuffer, bufferInfo);
                lastTimeUs = bufferInfo.presentationTimeUs;
                extractor.advance();
            }
            // Reached only when the thread is interrupted.
            throw new InterruptedException();
        } finally {
            extractor.release();
        }
    }

    /**
     * Decodes the audio track between startTime and finishTime into a raw PCM file at resultPath.
     * Returns the bytes per sample of the decoder output: 1, 3 or 4 for 8-, 24- or 32-bit PCM,
     * else 2.
     */
    public static int decodeToPCM(final String musicPath, final String resultPath, final long startTime, final long finishTime) throws IOException, InterruptedException {
        Logger.debug("PcmCodecUtils", "decodeToPCM()");

        final MediaExtractor extractor = new MediaExtractor();
        //有可能是music 路徑 或是媒體檔路徑
        if (musicPath.startsWith("music/")) {
            AssetFileDescriptor afd = VideoHelper.getCachedInstance().openAsset(musicPath);
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The extractor keeps its own copy, so the descriptor is closed at once.
            afd.close();
        } else {
            extractor.setDataSource(musicPath);
        }
        // A missing track releases the extractor here, because neither the decoder nor the
        // try/finally exists yet.
        final int trackIndex = CodecUtils.findTrackIndex(extractor, true);
        if (trackIndex < 0) {
            extractor.release();
            throw new RuntimeException("Audio track not found");
        }
        extractor.selectTrack(trackIndex);
        // Seeks to the sync sample at or before startTime. Samples before startTime are dropped in
        // the input step below without being decoded.
        extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        // Both the outer loop and the draining loop read this flag, and both stop once the
        // decoder's end-of-stream buffer arrives.
        final boolean[] decoderDone = {false};

        MediaFormat audioFormat = extractor.getTrackFormat(trackIndex);

        final MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();

        String decodeMime = audioFormat.getString(MediaFormat.KEY_MIME);

        // The decoder is configured from the track's own format, with no surface and no crypto.
        final MediaCodec decoder = CodecUtils.createDecoder(audioFormat, decodeMime, null);
        decoder.configure(audioFormat, null, null, 0);
        decoder.start();
        final String decoderName = decoder.getName();
        Logger.debug("PcmCodecUtils", "decoderName:" + decoderName + " mime:" + decodeMime);
        //pcm format
        Logger.debug("PcmCodecUtils", "audioFormat:" + audioFormat);

        final File resultFile = new File(resultPath);
        // Stays 16-bit unless a later output format change reports KEY_PCM_ENCODING. It decides
        // the return value.
        int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;

        try {
            // resultPath is created or truncated. The channel closes before the outer finally
            // stops and releases the codec.
            try (FileChannel resultFileChannel = new FileOutputStream(resultFile).getChannel()) {

                int decodeInputIndex;

                boolean decodeInputDone = false;

                // Each pass queues at most one input sample and then drains the output that is
                // ready.
                while (!decoderDone[0]) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    int outputIndex;
                    ByteBuffer inputBuffer, outputBuffer;

                    // feed input
                    if (!decodeInputDone) {
                        // Input buffers are dequeued only until end of stream has been queued.
                        decodeInputIndex = decoder.dequeueInputBuffer(2500L);
                        if (decodeInputIndex >= 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffer = decoder.getInputBuffer(decodeInputIndex);
                            } else {
                                inputBuffer = decoder.getInputBuffers()[decodeInputIndex];
                            }

                            if (inputBuffer != null) {
                                inputBuffer.clear();

                                long pTimeUs = extractor.getSampleTime();
                                final int sampleSize = extractor.readSampleData(inputBuffer, 0);

                                // Input ends at the end of the track or at the first sample past
                                // finishTime. That sample is neither queued nor advanced past.
                                boolean end = pTimeUs < 0 || sampleSize < 0 || pTimeUs > finishTime;

                                // Only readable samples earlier than startTime take this branch.
                                // For example, with startTime 3,000,000 and a seek that lands on
                                // 2,900,000, samples before 3,000,000 are skipped, and continue
                                // goes back to the loop top without draining output.
                                if (pTimeUs >= 0 && sampleSize >= 0 && pTimeUs < startTime) {
                                    // The dequeued buffer goes back empty, or the decoder runs
                                    // out of input buffers.
                                    decoder.queueInputBuffer(decodeInputIndex, 0, 0, pTimeUs, 0);
                                    extractor.advance();
                                    continue;
                                }

                                if (end) {
                                    // After this empty flagged buffer no more input is dequeued.
                                    decoder.queueInputBuffer(decodeInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    decodeInputDone = true;
                                } else {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer.position(0);
                                        inputBuffer.limit(sampleSize);
                                    }
                                    final int flags = extractor.getSampleFlags();
                                    // The sample time and extractor flags are passed to the
                                    // decoder unchanged.
                                    decoder.queueInputBuffer(decodeInputIndex, 0, sampleSize, pTimeUs, flags);
                                    extractor.advance();
                                }
                            }
                        }
                    }

                    // feed output
                    String msg;

                    // Drains until nothing is ready within 2.5 ms or end of stream is seen.
                    // Decoded bytes are appended in output order.
                    outputEach:
                    while (!decoderDone[0]) {
                        outputIndex = decoder.dequeueOutputBuffer(decodeInfo, 2500L);
                        switch (outputIndex) {
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break outputEach;

                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                msg = "audio decode newFormat = " + decoder.getOutputFormat();
                                Logger.debug("PcmCodecUtils", msg);
                                // Only the latest format change that names an encoding counts; no
                                // other field of the output format is read.
                                if (decoder.getOutputFormat().containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                    pcmEncoding = decoder.getOutputFormat().getInteger(MediaFormat.KEY_PCM_ENCODING);
                                }
                                break;
                            default:
                                // Other negative codes, such as a buffers-changed notice, are
                                // logged and draining goes on.
                                if (outputIndex < 0) {
                                    msg = "unexpected result from audio decoder.dequeueOutputBuffer: " + outputIndex;
                                    Logger.debug("PcmCodecUtils", msg);
                                } else {
                                    //存成pcm檔案
                                    if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        // The end-of-stream buffer's bytes are not written; the
                                        // buffer is still released below.
                                        decoderDone[0] = true;
                                    } else {

                                        // On Lollipop and later, getOutputBuffer returns a buffer
                                        // whose position and limit already frame the valid bytes.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            outputBuffer = decoder.getOutputBuffer(outputIndex);
                                        } else {
                                            // The shared array's buffer keeps an old window, so
                                            // it is set to this output's bytes.
                                            outputBuffer = decoder.getOutputBuffers()[outputIndex];
                                            outputBuffer.limit(decodeInfo.offset + decodeInfo.size);
                                            outputBuffer.position(decodeInfo.offset);
                                        }
                                        // Appends the buffer's remaining bytes, so the file is a
                                        // plain run of decoded samples with no header.
                                        resultFileChannel.write(outputBuffer);

                                    }
                                    decoder.releaseOutputBuffer(outputIndex, false);
                                }
                        }
                    }

                }
            }
        } finally {
            // Runs after the output channel is closed. The PCM file is kept.
            extractor.release();
            decoder.stop();
            decoder.release();
        }
        // Maps the final encoding to bytes per sample. For example, ENCODING_PCM_24BIT_PACKED
        // gives 3, and any other value, 16-bit included, gives 2.
        return pcmEncoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                : pcmEncoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3
                : pcmEncoding == AudioFormat.ENCODING_PCM_32BIT ? 4 : 2;
    }
}
