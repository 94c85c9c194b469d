/*
 * Reads audio facts from files or bundled "music/" assets and encodes one clip into a muxer track.
 * readAudioInfo fills an AudioInfo per source, and getMinimalFormat folds a list of them into the
 * lowest sample rate and channel count. exportAudio takes such a target through a chain of temp
 * files: it decodes to PCM, widens samples to 16 bits, optionally loops them to fill the time
 * window, wraps them as WAV, then encodes. Asset paths are opened through
 * VideoHelper.getCachedInstance, so VideoHelper.getInstance must have run first. The PCM helpers
 * each stream one file into another in fixed-size blocks.
 */
package com.velsavex.corevideo.storage;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.util.SparseIntArray;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.audio.pcm.CodecUtils;
import com.velsavex.corevideo.audio.pcm.PcmCodecUtils;
import com.velsavex.corevideo.audio.pcm.WavWriter;
import com.velsavex.corevideo.media.codec.recorder.pcm.resample.SSRC;
import com.velsavex.corevideo.model.AudioInfo;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class AudioUtils {
	private final static String TAG = "AudioUtils";
	/**
	 * Maps a sample rate in Hz to its AAC sampling-frequency index for setAacConfig; rates not
	 * listed have no entry.
	 */
	private static final SparseIntArray SAMPLE_RATE_INDEX = new SparseIntArray();

	static {
		// 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000,
		// 7350
		SAMPLE_RATE_INDEX.put(96000, 0);
		SAMPLE_RATE_INDEX.put(88200, 1);
		SAMPLE_RATE_INDEX.put(64000, 2);
		SAMPLE_RATE_INDEX.put(48000, 3);
		SAMPLE_RATE_INDEX.put(44100, 4);
		SAMPLE_RATE_INDEX.put(32000, 5);
		SAMPLE_RATE_INDEX.put(24000, 6);
		SAMPLE_RATE_INDEX.put(22050, 7);
		SAMPLE_RATE_INDEX.put(16000, 8);
		SAMPLE_RATE_INDEX.put(12000, 9);
		SAMPLE_RATE_INDEX.put(11025, 10);
		SAMPLE_RATE_INDEX.put(8000, 11);
		SAMPLE_RATE_INDEX.put(7350, 12);
	}

	/**
	 * Returns (has audio, title). On any failure both keep their defaults, false and null, and the
	 * message is appended to log, so log must not be null. The retriever is released in every
	 * case.
	 */
	public static Pair<Boolean, String> readMetadata(Context context, String audioPath, StringBuilder log) {
		boolean hasAudio = false;
		String title = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// Paths starting with "music/" name bundled assets, read by offset and length inside
			// the package; anything else is parsed as a Uri.
			if (audioPath.startsWith("music/")) {
				AssetFileDescriptor assets = VideoHelper.getCachedInstance().openAsset(audioPath);
				retriever.setDataSource(assets.getFileDescriptor(), assets.getStartOffset(),
						assets.getLength());
				// The retriever keeps its own copy, so the descriptor is closed at once.
				assets.close();
			}else {
				retriever.setDataSource(context, Uri.parse(audioPath));
			}
			String hasAudioValue = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
			// A missing key gives null, which counts as no audio.
			hasAudio = "yes".equals(hasAudioValue);

			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		}catch (Exception e) {
			e.printStackTrace();
			log.append(e.getMessage());
			Crashlytics.log(log.toString());
			Crashlytics.logException(e);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return new Pair<Boolean, String>(hasAudio, title);
	}

	/**
	 * Never returns null. hasAudio stays false for a null path, a file with no audio track, or any
	 * extractor error. Missing keys fall back to 1 channel, 44100 Hz and a duration of 0.
	 */
	public static AudioInfo readAudioInfo(String path, StringBuilder log) {
		MediaExtractor extractor = new MediaExtractor();
		int index;

		AudioInfo info = new AudioInfo();
		info.hasAudio = false;
		info.path = path;

		try {
			// A null path skips all reading, but the finally block still releases the extractor.
			if (path != null) {
				try {
					if (path.startsWith("music/")) {
						AssetFileDescriptor assets = VideoHelper.getCachedInstance().openAsset(path);
						extractor.setDataSource(assets.getFileDescriptor(), assets.getStartOffset(),
								assets.getLength());
						// The extractor keeps its own copy, so the descriptor is closed at once.
						assets.close();
					} else {
						extractor.setDataSource(path);
					}
					// A negative index means no audio track was found, and hasAudio then stays
					// false.
					if ((index = CodecUtils.findTrackIndex(extractor, true)) >= 0) {
						MediaFormat format = extractor.getTrackFormat(index);

						info.channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
								? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
						info.sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
								? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
						// Below Lollipop, mimeType keeps whatever AudioInfo starts with.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							info.mimeType = format.containsKey(MediaFormat.KEY_MIME) ?
									format.getString(MediaFormat.KEY_MIME) : "audio/mp4a-latm";
						}
						info.maxInputSize = getMaxInputSize(format);
						info.bitRate = getBitrate(format);
						info.durationUs = format.containsKey(MediaFormat.KEY_DURATION)
								? format.getLong(MediaFormat.KEY_DURATION) : 0;

						if (info.channels > 0 && info.sampleRate > 0) {
							info.hasAudio = true;
						}
					}else {
						Logger.error(TAG, "there is no audio track.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Only this error path writes to log, so a null log goes unnoticed until
					// something fails.
					log.append(e.getMessage()).append(path).append(info.toString());
				}
			}
		} finally {
			extractor.release();
		}

		Logger.debug(TAG, info.toString());
		return info;
	}

	/**
	 * Falls back to 120,000 bytes when the track gives no maximum input size.
	 */
	public static int getMaxInputSize(MediaFormat format) {
		final int DEFAULT_MAX_INPUT_SIZE = 120 * 1000;
		return (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
				? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
				: DEFAULT_MAX_INPUT_SIZE;
	}

	/**
	 * Falls back to 192,000 bit/s when the track gives no bit rate.
	 */
	private static int getBitrate(MediaFormat format) {
		final int DEFAULT_BITRATE = 192 * 1000;
		return (format.containsKey(MediaFormat.KEY_BIT_RATE))
				? format.getInteger(MediaFormat.KEY_BIT_RATE)
				: DEFAULT_BITRATE;
	}

	/**
	 * Entries without audio are skipped; if none has audio, sampleRate and channels stay
	 * Integer.MAX_VALUE. For example, 48000 Hz stereo and 44100 Hz mono give 44100 Hz with 1
	 * channel. bitRate and maxInputSize are set to Integer.MAX_VALUE, not derived from the inputs.
	 * A null log just skips the per-file size and format notes.
	 */
	public static AudioInfo getMinimalFormat(List<AudioInfo> audioInfoList, StringBuilder log) {
		int minSampleRate = Integer.MAX_VALUE;
		int minChannelCount = Integer.MAX_VALUE;

		for (int i = 0, len = audioInfoList.size(); i < len; i++) {
			AudioInfo info = audioInfoList.get(i);
			if (info.hasAudio) {
				int sampleRate = info.sampleRate;
				minSampleRate = Math.min(minSampleRate, sampleRate);
				int channelCount = info.channels;
				minChannelCount = Math.min(minChannelCount, channelCount);

				if(log != null) {
					log.append(" size:").append(new File(info.path).length()).append(" cs:").append(info.channels)
							.append("-").append(info.sampleRate);
				}
				Logger.debug(TAG, "volume:" + info.volume);
			}
		}

		AudioInfo minimalFormat = new AudioInfo();
		minimalFormat.sampleRate = minSampleRate;
		minimalFormat.channels = minChannelCount;
		minimalFormat.bitRate = Integer.MAX_VALUE;
		minimalFormat.maxInputSize = Integer.MAX_VALUE;

		return minimalFormat;
	}

	/**
	 * Builds the two-byte AAC AudioSpecificConfig as csd-0: 5 bits of profile, 4 bits of frequency
	 * index, 4 bits of channel count and 3 zero bits. An unknown rate uses index 4. For example,
	 * profile 2 at 44100 Hz with 2 channels gives 0x12 0x10.
	 */
	public static void setAacConfig(MediaFormat format, int profile, int sampleRate, int channelCount) {
		int samplingFrequencyIndex = 4;

		if(SAMPLE_RATE_INDEX.indexOfKey(sampleRate) >= 0) {
			samplingFrequencyIndex = SAMPLE_RATE_INDEX.get(sampleRate);
		}
		ByteBuffer csd = ByteBuffer.allocate(2);
		csd.put(0, (byte) ((profile << 3) | (samplingFrequencyIndex >> 1)));
		csd.put(1, (byte) (((samplingFrequencyIndex & 0x01) << 7) | (channelCount << 3)));
		format.setByteBuffer("csd-0", csd);
	}

	/**
	 * Decodes inPath between startUs and endUs and encodes the result into trackIndex of muxer,
	 * using the target's sample rate, channels and bit rate. The same three temp file names are
	 * used on every call, and each intermediate file is deleted once the next stage is written. A
	 * missing or empty PCM or WAV stage ends the call with an IOException.
	 */
	public static void exportAudio(BaseMuxerRecorder muxer, String inPath,
											 int trackIndex, AudioInfo dstMinimalAudioFormat, long startUs, long endUs, StringBuilder log)
			throws IOException, InterruptedException {
		File pcmFile = FileNameUtil.getTempFile("tmp_pcm.pcm");
		File wavFile = FileNameUtil.getTempFile("tmp_wav.wav");
		File tmpPcmFile = FileNameUtil.getTempFile("tmp_tmp.pcm");

		int encodeSampleRate = dstMinimalAudioFormat.sampleRate;
		int channelCount = dstMinimalAudioFormat.channels;
		int bitrate = dstMinimalAudioFormat.bitRate;
		// Any channel count other than 2 is described to the WAV writer as mono.
		int inChannel = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO
				: AudioFormat.CHANNEL_IN_MONO;

		// The returned sample width in bytes decides whether the conversion step below runs.
		int bytesPerSample = PcmCodecUtils.decodeToPCM(inPath, pcmFile.getAbsolutePath(), startUs, endUs);
		appendValidFile(log, " pcmFile", pcmFile);
		// 升声道
		log.append(" audioFormat:").append(bytesPerSample);
		Logger.debug(TAG, "audioFormat:" + bytesPerSample);
		// ENCODING_PCM_16BIT equals 2, so width conversion runs only when the decoder's width is
		// positive and not 2 bytes.
		if(bytesPerSample != AudioFormat.ENCODING_PCM_16BIT
				&& bytesPerSample > 0) {
			upmixPcm(pcmFile.getAbsolutePath(), tmpPcmFile.getAbsolutePath(), bytesPerSample);
			pcmFile.delete();
			// The converted data takes over the pcmFile name, so later stages always read one
			// path.
			tmpPcmFile.renameTo(pcmFile);
		}
		if (dstMinimalAudioFormat.isRepeat) {
			// A source shorter than the window plays again until the window is full.
			long windowBytes = (endUs - startUs) * encodeSampleRate / 1000000L * channelCount * 2;
			// For example, a 2,000,000 µs window at 44100 Hz stereo gives 2,000,000 × 44100 /
			// 1,000,000 = 88,200 frames, × 2 channels × 2 bytes = 352,800 bytes. Multiplying
			// before dividing keeps short windows from rounding to zero.
			repeatPcm(pcmFile.getAbsolutePath(), tmpPcmFile.getAbsolutePath(), windowBytes);
			pcmFile.delete();
			tmpPcmFile.renameTo(pcmFile);
		}
		WavWriter.pcmToWav(encodeSampleRate,
				inChannel, channelCount, pcmFile.getAbsolutePath(), wavFile.getAbsolutePath());
		pcmFile.delete();
		appendValidFile(log, " wavFile", wavFile);

		PcmCodecUtils.encodePCM(muxer, wavFile, encodeSampleRate, channelCount, bitrate, trackIndex);
		wavFile.delete();
	}


	/**
	 * Writes inPcm to outPcm over and over until length bytes are written. inPcm must not be
	 * empty.
	 */
	private static void repeatPcm(String inPcm, String outPcm, long length) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long written = 0;
		try (FileOutputStream fos = new FileOutputStream(outPcm)) {
			while (written < length) {
				// The input is reopened on each outer pass, so it restarts from its first byte,
				// and the last pass is cut short at exactly length bytes. For example, 300 input
				// bytes and a length of 700 give two full copies plus the first 100 bytes.
				try (FileInputStream fis = new FileInputStream(inPcm)) {
					int read;
					while (written < length && (read = fis.read(buffer)) != -1) {
						int n = (int) Math.min(read, length - written);
						fos.write(buffer, 0, n);
						written += n;
					}
				}
			}
		}
	}

	/**
	 * Rewrites PCM data with {@code bytesPerSample} bytes per sample as 2-byte samples.
	 */
	public static void upmixPcm(String inPcm, String outPcm, int bytesPerSample)
			throws IOException {
		try (
				FileInputStream fis = new FileInputStream(inPcm);
				FileOutputStream fos = new FileOutputStream(outPcm);){
			// Each read holds at most 1024 input samples, which become at most 2048 output bytes,
			// so out never overflows.
			byte arr[] = new byte[bytesPerSample * 1024];
			byte out[] = new byte[2048];
			int read;
			while((read = fis.read(arr)) != -1) {
				// Each pass emits one two-byte sample per whole input sample read, up to 1024.
				int outLen = read / bytesPerSample * 2;
				for(int i=0; i<outLen; i+=2) {
					if(bytesPerSample == 1) {
						// Unsigned 8-bit (0x80 is silence) becomes signed 16-bit.
						out[i] = 0;
						// For example, input 0xFF (255) becomes 127 in the high byte, giving
						// sample 0x7F00, and 0x80 becomes 0.
						out[i+1] = (byte) ((arr[i/2] & 0xff) - 128);
					} else {
						// The top two bytes of each little-endian sample, e.g. bytes 1 and 2 of a
						// 3-byte one.
						out[i] = arr[i/2 * bytesPerSample + bytesPerSample - 2];
						out[i+1] = arr[i/2 * bytesPerSample + bytesPerSample - 1];
					}
				}
				fos.write(out, 0, outLen);
			}
		}
	}

	/**
	 * 采样: 16-bit PCM from inChannels to outChannels interleaved channels. Extra output channels repeat the last
	 * input channel; surplus input channels are dropped.
	 */
	public static void copyPcmChunks(String inPcm, String outPcm, int inChannels, int outChannels)
			throws IOException {
		try (
				FileInputStream fis = new FileInputStream(inPcm);
				FileOutputStream fos = new FileOutputStream(outPcm);){

			byte arr[] = new byte[inChannels * 1024];
			byte out[] = new byte[outChannels * 1024];
			int read;
			while((read = fis.read(arr)) != -1) {
				// Only whole frames of inChannels two-byte samples are used. A read of up to
				// inChannels*1024 bytes gives at most 512 frames, which fits the
				// outChannels*1024-byte buffer.
				int frames = read / (inChannels * 2);
				for(int f=0; f<frames; f++) {
					for(int c=0; c<outChannels; c++) {
						// For example, mono to stereo copies sample f into both output slots, and
						// stereo to mono keeps channel 0.
						int src = (f * inChannels + Math.min(c, inChannels - 1)) * 2;
						int dst = (f * outChannels + c) * 2;
						out[dst] = arr[src];
						out[dst+1] = arr[src + 1];
					}
				}
				fos.write(out, 0, frames * outChannels * 2);
			}
		}
	}

	public static void resamplePcm(String inPcm, String outPcm, int inSampleRate,
			int outSampleRate, int channels) throws IOException {
		Logger.debug(TAG, "reSamplePcm()");
		FileInputStream fis = new FileInputStream(inPcm);
		FileOutputStream fos = new FileOutputStream(outPcm);
		try {
			// The input size in bytes is read before conversion and passed as an int.
			int inputLen = (int) (new File(inPcm).length());
			new SSRC(
					fis, fos, inSampleRate, outSampleRate, 2, 2, channels, inputLen,
					0.0, 0, true);
		}finally {
			// Both streams are closed whether or not the conversion throws.
			Logger.debug(TAG, "SSRC finally" );
			fis.close();
			fos.close();
			Logger.debug(TAG, "SSRC stream closed" );
		}
	}

	/**
	 * Appends the marker to the log before checking, so the log shows which stage was reached. It
	 * then throws if the file is missing or zero-length.
	 */
	private static void appendValidFile(StringBuilder sb, String markup,
			File file) throws IOException {
		sb.append(markup);
		if(!file.exists() || file.length() == 0) {
			throw new IOException(markup + " not valid.");
		}
	}
}
