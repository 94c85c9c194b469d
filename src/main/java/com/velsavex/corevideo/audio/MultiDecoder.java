/*
 * Decodes the video track of each clip in order into a SurfaceTexture, then redraws every kept
 * frame onto the encoder's input surface with a presentation time that continues across clips.
 * doWork first gives the encoder the first clip's format and waits for its EGL context, then
 * builds the frame renderer and surface renderer that decodeClip reuses for every clip. Each
 * decoded frame is announced to the listener before it is swapped to the encoder, and size changes
 * are reported when the decoder's output format changes. Times inside decodeClip are microseconds;
 * the encoder side receives nanoseconds.
 */
package com.velsavex.corevideo.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.recorder.RenderListener;
import com.velsavex.corevideo.audio.pcm.CodecUtils;
import com.velsavex.corevideo.export.media.recorder.render.FrameRenderer;
import com.velsavex.corevideo.export.media.recorder.render.SurfaceRenderer;
import com.velsavex.corevideo.model.VideoClip;
import com.xcsz.module.base.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiDecoder extends BaseDecoder {

    /**
     * Wait, in microseconds, for each dequeue of an input or output buffer; 2500 is 2.5 ms.
     */
    private static final long TIMEOUT_USEC = 2500L;

    private volatile RenderListener listener;
    /**
     * Shared flag set to true in cleanup whether or not decoding succeeded.
     */
    private volatile AtomicBoolean cancelled;
    /**
     * Draws onto the encoder's input surface; created in doWork once the encoder is ready.
     */
    private FrameRenderer eglHelper;

    /**
     * Supplies the Surface each clip's decoder writes to and the SurfaceTexture handed to the
     * listener; one instance serves all clips.
     */
    private SurfaceRenderer renderer;
    // index of the clip whose output format is reported next
    private int clipIndex = 0;

    private volatile VideoEncoder encoder;
    private VideoClip[] clips;

    public MultiDecoder(BaseMuxerRecorder config, CountDownLatch latch, VideoEncoder encoder, RenderListener listener, AtomicBoolean cancelled) {
        super(config, latch);
        this.encoder = encoder;

        clips = config.getClips();

        this.listener = listener;
        this.cancelled = cancelled;
        log.append("MultiDecoder");
    }

    /**
     * Opens the clip only to read its video track format. Any failure, including a missing video
     * track, is appended to log and gives null; the stream and extractor are closed either way.
     */
    private MediaFormat getVideoFormat(VideoClip clip) {
        MediaFormat format = null;
        MediaExtractor extractor = null;
        FileInputStream f = null;
        try {
            extractor = new MediaExtractor();

            f = new FileInputStream(clip.path);
            extractor.setDataSource(f.getFD());

            int videoTrackIndex = CodecUtils.findTrackIndex(extractor, false);
            if (videoTrackIndex < 0) {
                throw new RuntimeException("Video track not found");
            }
            format = extractor.getTrackFormat(videoTrackIndex);

        } catch (Exception e) {
            e.printStackTrace();
            log.append(e.getMessage());
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (extractor != null) {
                extractor.release();
            }
        }
        return format;
    }

    private void onFormatChanged(MediaCodec decoder, MediaFormat newFormat) {

        int width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // Each format change advances clipIndex, pairing events with clips in order. A rotation of
        // 90 or 270 swaps the sides, so a 1920x1080 track reports 1080x1920; past the last clip
        // the size is passed as is.
        if (clipIndex < clips.length && clips[clipIndex].rotation % 180 != 0) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        clipIndex++;
        Logger.info("MultiDecoder", "onOutputFormatChanged" + newFormat.toString() + " width:" + width + " height:" + height);
        listener.onSizeChanged(width, height);
    }

    /**
     * Decodes one clip from clip.startMs to clip.endMs and renders each kept frame at startTimeOffset
     * plus its distance from the clip's first rendered frame. It returns on end of stream or at
     * the first frame at or past the end time.
     */
    private void decodeClip(VideoClip clip, long startTimeOffset) throws IOException, InterruptedException {
        String videoPath = clip.path;

        long startTime = clip.startMs * 1000L;
        long endTime = clip.endMs * 1000L;

        MediaExtractor videoExtractor = null;
        FileInputStream f = null;
        MediaCodec videoDecoder = null;
        boolean videoDecoderStarted = false;
        try {
            videoExtractor = new MediaExtractor();
            f = new FileInputStream(videoPath);
            videoExtractor.setDataSource(f.getFD());

            //视频轨道id
            int videoTrackIndex = CodecUtils.findTrackIndex(videoExtractor, false);
            if (videoTrackIndex < 0) {
                throw new RuntimeException("Video track not found");
            }

            videoExtractor.selectTrack(videoTrackIndex);
            // Seeking to the previous sync frame lets decoding begin at a keyframe; frames before
            // startTime are decoded but dropped below.
            videoExtractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            log.append(videoFormat.toString());
            Logger.info("MultiDecoder", videoFormat.toString());
            String mime = null;
            if (videoFormat.containsKey(MediaFormat.KEY_MIME)) {
                mime = videoFormat.getString(MediaFormat.KEY_MIME);
            }
            log.append(" mime:").append(mime);
            Logger.info("MultiDecoder", "mime:" + mime);
            videoDecoder = CodecUtils.createDecoder(videoFormat, mime, log);

            if (videoDecoder.getName().equals("OMX.Exynos.avc.dec")) {
                videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            }
            // Output goes straight to the renderer's surface, so output buffers are only released
            // with a render flag, never read.
            videoDecoder.configure(videoFormat, renderer.getSurface(), null, 0);
            videoDecoder.start();
            videoDecoderStarted = true;
            log.append(" start()");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean inputDone = false;
            boolean outputDone = false;

            int noOutputCounter = 0;

            // Presentation time of the first rendered frame, -1 until one is rendered; it makes
            // each clip's output start at startTimeOffset.
            long videoStartTime = -1;
            while (!outputDone) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (!inputDone) {
                    // Only the video track is selected, so the index is either that track or -1
                    // once samples run out.
                    int index = videoExtractor.getSampleTrackIndex();
                    if (index == videoTrackIndex) {
                        int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuf;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                inputBuf = videoDecoder.getInputBuffer(inputBufIndex);
                            } else {
                                inputBuf = videoDecoder.getInputBuffers()[inputBufIndex];
                            }
                            if (inputBuf != null) {
                                int chunkSize;
                                inputBuf.clear();

                                long timestampUsec = videoExtractor.getSampleTime();

                                chunkSize = videoExtractor.readSampleData(inputBuf, 0);
                                // A negative time or size means the extractor has no sample; an
                                // empty buffer with the end-of-stream flag tells the decoder no
                                // more input follows.
                                if (timestampUsec < 0 || chunkSize < 0) {
                                    videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    inputDone = true;
                                } else {
                                    // Buffers from the older getInputBuffers array are bounded by
                                    // hand to the bytes just read.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuf.position(0);
                                        inputBuf.limit(chunkSize);
                                    }
                                    videoDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize, timestampUsec, videoExtractor.getSampleFlags());
                                    videoExtractor.advance();
                                }
                            } else {
                                Logger.warn("MultiDecoder", " inputBuffer == null");
                                log.append(" inputBufferIsNull");
                            }
                        }
                    } else if (index == -1) {
                        Logger.info("MultiDecoder", "inputDone index:" + index);
                        // If no input buffer is free now, the end-of-stream signal is retried on
                        // the next pass.
                        int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufIndex >= 0) {
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }

                // Drains output until the decoder has nothing ready or one frame has been
                // rendered, then the outer loop feeds more input.
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    int decoderStatus = videoDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    // Once input has ended, the 11th try-again in a row (each waiting up to 2.5
                    // ms) stops the clip, so a decoder that never emits end of stream cannot hang
                    // the loop. The counter persists across outer passes and resets on any other
                    // status.
                    if (inputDone && decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        noOutputCounter++;
                        if (noOutputCounter > 10) {
                            // force end
                            outputDone = true;
                            Logger.warn("MultiDecoder", "INFO_TRY_AGAIN_LATER 10 times,force End!");
                            break;
                        }
                    } else {
                        noOutputCounter = 0;
                    }

                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = videoDecoder.getOutputFormat();
                        Logger.info("MultiDecoder", "decode newFormat = " + newFormat);
                        onFormatChanged(videoDecoder, newFormat);
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        //ignore
                    } else if (decoderStatus < 0) {
                        Logger.warn("MultiDecoder", "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                    } else {
                        boolean doRender = true;
                        // Example with startMs 2000 and endMs 5000: a frame at 1,960,000 µs is
                        // dropped, one at 2,000,000 is rendered, and one at 5,000,000 ends the
                        // clip without being rendered.
                        if (info.presentationTimeUs < startTime) {
                            doRender = false;
                            Logger.warn("MultiDecoder", "drop frame startTime = " + startTime + " present time = "
                                    + info.presentationTimeUs / 1000);
                        } else if (info.presentationTimeUs >= endTime) {
                            // force end
                            doRender = false;
                            info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            inputDone = true;
                            outputDone = true;
                        }

                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.info("MultiDecoder", "decoderDone");
                            log.append(" done()");
                            // Returning here leaves the finally block to stop and release the
                            // decoder and close the extractor.
                            return;
                        }

                        // Passing true sends the frame to the renderer's surface; false discards
                        // it.
                        videoDecoder.releaseOutputBuffer(decoderStatus, doRender);
                        if (doRender) {
                            try {
                                renderer.updateTexImage();
                                if (videoStartTime == -1l) {
                                    videoStartTime = info.presentationTimeUs;
                                    Logger.info("MultiDecoder", "videoStartTime:" + (videoStartTime / 1000));

                                }
                                // With startTimeOffset 3,000,000 and a first rendered frame at
                                // 2,000,000, a frame at 2,033,333 gets 3,033,333 µs.
                                long perent = (startTimeOffset + info.presentationTimeUs - videoStartTime);

                                listener.onFrameAvailable(renderer.getSurfaceTexture(), perent);

                                // Converts microseconds to nanoseconds, the same unit PhotoDecoder
                                // passes, after the recorder's video speed scales the time.
                                eglHelper.setPresentationTime(config.getOutputTime(perent) * 1000l);
                                eglHelper.swapBuffers();
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.warn("MultiDecoder", e.getMessage());
                            }

                        }
                    }

                }
            }
        } finally {
            // stop is called only after start succeeded; release runs whenever the codec was
            // created.
            if (videoDecoder != null) {
                if (videoDecoderStarted) {
                    videoDecoder.stop();
                }
                videoDecoder.release();
            }
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (videoExtractor != null) {
                videoExtractor.release();
            }
        }
    }

    @Override
    protected void doWork() throws TimeoutException, InterruptedException, IOException {
        // The latches hand-shake with the encoder: startLatch signals that the input format is
        // set, readyLatch that its EGL context and input surface exist.
        CountDownLatch startLatch = encoder.getStartLatch();
        CountDownLatch readyLatch = encoder.getReadyLatch();//eglcontext 准备好了，才能开始。

        // Only the first clip's format is handed on, and it may be null. startLatch is counted
        // down either way, so the other side is not left waiting.
        MediaFormat videoInputFormat = getVideoFormat(clips[0]);
        log.append(" inputFormat==null?").append(videoInputFormat == null);
        encoder.setInputFormat(videoInputFormat);
        startLatch.countDown();


        // Waits at most 5 seconds; a timeout fails the run through BaseDecoder before any clip is
        // decoded.
        if (!readyLatch.await(5, TimeUnit.SECONDS)) {
            throw new TimeoutException("Wait eglContext timeout!");
        }

        // The EGL surface is made current on this thread before the surface renderer is created,
        // and both stay in use for every clip.
        eglHelper = new FrameRenderer(encoder.getInputSurface());
        boolean makeSuccess = eglHelper.makeCurrent();
        log.append(" makeCurrent:").append(makeSuccess);
        listener.onSurfaceCreated();
        renderer = new SurfaceRenderer(log);

        // Running output offset in microseconds. Clips of 0–3000 ms and 1000–2500 ms get offsets 0
        // and 3,000,000; the offset grows by the trimmed length whether or not every frame was
        // rendered.
        long i = 0l;

        for (VideoClip clip : clips) {
            decodeClip(clip, i);
            long duration = (clip.endMs - clip.startMs) * 1000L;
            i += duration;
        }
    }

    @Override
    protected void cleanup() {
        // The null checks cover a run that failed before the renderers were created.
        cancelled.set(true);
        if (eglHelper != null) {
            eglHelper.release();
        }
        if (renderer != null) {
            renderer.release();
        }
    }

}
