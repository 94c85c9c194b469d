/*
 * Encodes whatever is drawn onto the codec's input surface as H.264 and hands the output samples
 * to the recorder's muxer. doWork waits on the start latch, builds the output format, then starts
 * the codec and releases the ready latch so producers can fetch the surface. It then drains output
 * until one of three things happens: an end-of-stream buffer follows the shared endOfStream flag,
 * the codec goes quiet after that signal, or the thread is interrupted. cleanup then stops and
 * releases the codec.
 */
package com.velsavex.corevideo.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.audio.pcm.CodecUtils;
import com.xcsz.module.base.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 将输入Surface的画面编码为H.264视频并写入混合器
 * 
 */
public class VideoEncoder extends BaseDecoder {

	// Encoder
	private MediaCodec codec;
	/**
	 * Written on the encoder thread in doWork and read by producer threads through
	 * getInputSurface; it is null until the codec is configured.
	 */
	private volatile Surface inputSurface;

	// Render
	private volatile MediaFormat inputFormat;

	// I帧间隔
	public void setIFrameInterval(int iFrameInterval) {
		this.iFrameInterval = iFrameInterval;
	}

	private int iFrameInterval;

	// Status
	private volatile AtomicBoolean endOfStream;
	private volatile CountDownLatch startedLatch; // 编码器启动后触发
	private volatile CountDownLatch inputFormatLatch; // 配置编码器前等待
	/**
	 * Lets cleanup skip stop() when configure or start threw, while still releasing the codec that
	 * was created.
	 */
	private boolean codecStarted;

	public VideoEncoder(BaseMuxerRecorder config, CountDownLatch finishLatch,
			AtomicBoolean endOfStream) {
		super(config, finishLatch);
		// Shared with whoever produces frames; once it reads true, the drain loop signals end of
		// input to the codec.
		this.endOfStream = endOfStream;
		this.startedLatch = new CountDownLatch(1);
		this.inputFormatLatch = new CountDownLatch(1);
		iFrameInterval = 1; // initial
		log.append("VideoEncoder");
	}

	public void setInputFormat(MediaFormat format) {
		inputFormat = format;
	}

	@Override
	protected void doWork() throws TimeoutException,
			InterruptedException, IOException {
		// Reset so cleanup stops the codec only once start() has run.
		codecStarted = false;
		int outputWidth = config.getWidth();
		int outputHeight = config.getHeight();
		// Wait for configure
		if (!inputFormatLatch.await(5, TimeUnit.SECONDS)) {
			throw new TimeoutException("Wait input format timeout!");
		}
		// Init encoder
		log.append(" inputFormat==null?")
				.append(null == inputFormat);
		// A null inputFormat is allowed after the latch; 30 fps and 4 Mbps are used then. A bitrate
		// set on the recorder comes first.
		int frameRate = (inputFormat != null && inputFormat
				.containsKey(MediaFormat.KEY_FRAME_RATE)) ? inputFormat
				.getInteger(MediaFormat.KEY_FRAME_RATE) : VIDEO_DEFAULT_FRAME_RATE;
		// Example: a recorder bitrate of 0 with an input format carrying KEY_BIT_RATE 2000000
		// gives 2000000; without that key it becomes 4000000.
		int bitrate = config.getBitRate() > 0 ? config.getBitRate() : (inputFormat != null && inputFormat
				.containsKey(MediaFormat.KEY_BIT_RATE)) ? inputFormat
				.getInteger(MediaFormat.KEY_BIT_RATE) : VIDEO_BIT_RATE;
		Logger.debug("VideoEncoder", "frameRate:" + frameRate + " bitrate:" + bitrate);
		MediaFormat outputFormat = MediaFormat.createVideoFormat(
				VIDEO_MIME_TYPE, outputWidth, outputHeight);

		outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

		outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		// iFrameInterval is read here, so setIFrameInterval only affects an encoder that has not
		// reached this point.
		outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.iFrameInterval);
		codec = CodecUtils.createEncoder(outputFormat, VIDEO_MIME_TYPE, log);
		// Profile and level keys are added to outputFormat only when the codec lists High profile
		// at exactly level 3.1; otherwise neither key is set.
		boolean supportProfileHigh = CodecUtils.setProfileLevel(codec, VIDEO_MIME_TYPE,
				outputFormat,MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,MediaCodecInfo.CodecProfileLevel.AVCLevel31);
		log.append(" supportProfileHigh:")
				.append(supportProfileHigh);
		Logger.debug("VideoEncoder", " supportProfileHigh:" + supportProfileHigh);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int maxBitrate = CodecUtils.getMaxBitrate(codec, VIDEO_MIME_TYPE);
			// Example: 20000000 requested against an upper limit of 10000000 becomes 8000000,
			// which is 80% of the limit; a limit of -1 from a failed query leaves the bitrate as
			// is.
			if (maxBitrate > 0 && bitrate > maxBitrate) {
				String logStr = bitrate + " bitrate too large,set to:"
						+ maxBitrate;
				Logger.debug("VideoEncoder",logStr);
				log.append(logStr);
				bitrate = (int) (maxBitrate * 0.8f);
			}
		}
		// A non-positive value can only come from the input format's key, and then KEY_BIT_RATE is
		// left out of the format.
		if (bitrate > 0) {
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		}
		log.append(outputFormat.toString());
		Logger.debug("VideoEncoder", outputFormat.toString());
		codec.configure(outputFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		inputSurface = codec.createInputSurface();
		codec.start();
		codecStarted = true;
		log.append(" start()");
		// Counted down only after start(), so waiters on getReadyLatch() see a non-null getInputSurface()
		// surface.
		startedLatch.countDown();

		// Wait for mixed video
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		long lastTime = 0;
		boolean videoReachedEOS = false;
		int tryAgainCount = 0;
		int vTrackIndex = -1;

		while (!Thread.currentThread().isInterrupted()) {

			// videoReachedEOS makes the end-of-input signal happen once, however many more passes
			// the loop makes.
			if (endOfStream.get() && !videoReachedEOS) {
				codec.signalEndOfInputStream();
				videoReachedEOS = true;
			}

			int bufferIndex = codec.dequeueOutputBuffer(bufferInfo,
					TIMEOUT_USEC);
			// Check for end
			if (videoReachedEOS && bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				tryAgainCount++;
				if (tryAgainCount > 10) {
					Logger.error("VideoEncoder", "INFO_TRY_AGAIN_LATER 10 times,force End!");
					return;
				}
			} else {
				tryAgainCount = 0;
			}
			if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
			}

			// Encout format changed
			else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat newFormat = codec.getOutputFormat();
				// The muxer track is added when the encoder reports its actual output format;
				// until then vTrackIndex stays -1.
				vTrackIndex = config.addTrack(
						true, newFormat);

			}

			// Get encoded data
			else if (bufferIndex < 0) {
				Logger.error("VideoEncoder","unexpected result from decoder.dequeueOutputBuffer: "
						+ bufferIndex);
				// Let's ignore it
			} else {
				ByteBuffer data;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					data = codec.getOutputBuffer(bufferIndex);
				} else {
					data = codec.getOutputBuffers()[bufferIndex];
				}

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the
					// muxer
					// when we got the INFO_FORMAT_CHANGED status. Ignore
					// it.
					Logger.debug("VideoEncoder","ignoring BUFFER_FLAG_CODEC_CONFIG");
					bufferInfo.size = 0;
				}

				// Only non-empty samples that are no earlier than the last written one go to the
				// muxer; an out-of-order sample is logged and dropped.
				if (data != null && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= lastTime) {
					config.writeSampleData(
							vTrackIndex, data, bufferInfo);
					lastTime = bufferInfo.presentationTimeUs;
				} else {
					Logger.error("VideoEncoder", "size:" + bufferInfo.size + " pTime:" + bufferInfo.presentationTimeUs + " lastTime:" + lastTime);
				}
				// Every dequeued buffer is released whether or not it was written, so the codec
				// gets it back for further output.
				codec.releaseOutputBuffer(bufferIndex, false);
				// Check for completion

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Logger.log("encoderDone");
					log.append(" done()");
					return;
				}

			}
		}

		// Reached only by interruption; isInterrupted leaves the flag set for the caller.
		throw new InterruptedException();
	}

	@Override
	protected void cleanup() {
		Logger.debug("VideoEncoder", "finally");
		if (codec != null) {
			if (codecStarted) {
				codec.stop();
			}
			codec.release();
		}
	}

	public CountDownLatch getReadyLatch() {
		return startedLatch;
	}

	/**
	 * Counting this down lets doWork pass its 5 s wait; any setInputFormat call must come before
	 * it to be seen.
	 */
	public CountDownLatch getStartLatch() {
		return inputFormatLatch;
	}

	public Surface getInputSurface() {
		return inputSurface;
	}

	private static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced
																// Video
	private static final int VIDEO_BIT_RATE = 4 * 1000 * 1000;
	private static final int VIDEO_DEFAULT_FRAME_RATE = 30; // 30fps
	private static final int TIMEOUT_USEC = 2500;

}
