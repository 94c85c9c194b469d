package com.velsavex.corevideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.velsavex.corevideo.audio.AudioEncoder;
import com.velsavex.corevideo.audio.mix.AudioMixer;
import com.velsavex.corevideo.model.AudioInfo;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.storage.AudioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio rules of the export (J73, J78): every source is decoded, brought to the lowest channel count and
 * sample rate (SSRC), then mixed or joined into a WAV. Robolectric's MediaCodec passes bytes through, so a source
 * registered with 16-bit PCM as its samples decodes to that PCM. Camera recording's mic encoder (J77) is stopped
 * as its recorder stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /** 16-bit little-endian PCM: frames x channels samples, all of one value. */
    private static byte[] pcm(int frames, int channels, int value) {
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * channels; i++) b.putShort((short) value);
        return b.array();
    }

    private static short[] samples(byte[] bytes, int from) {
        short[] s = new short[(bytes.length - from) / 2];
        ByteBuffer.wrap(bytes, from, bytes.length - from).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** An audio file the media framework reads as one AAC track holding the given PCM, read as the export reads it. */
    private static AudioInfo source(String name, int rate, int channels, byte[] pcm) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), new byte[]{0});
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), format, pcm);
        AudioInfo info = AudioUtils.readAudioInfo(f.getPath(), new StringBuilder());
        info.startTime = 0;
        info.endTime = pcm.length / (2L * channels) * 1000000L / rate;
        info.volume = 1f;
        return info;
    }

    private static byte[] run(AudioMixer mixer) throws Exception {
        String wav = mixer.call();
        assertTrue(wav != null);
        return Files.readAllBytes(new File(wav).toPath());
    }

    @Test
    public void concatAndMixBringEverySourceToTheLowestFormat() throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        // 1 s mono at 8 kHz, and 0.5 s stereo at 16 kHz (another channel count and rate).
        AudioInfo a = source("a.m4a", 8000, 1, pcm(8000, 1, 1000));
        AudioInfo b = source("b.m4a", 16000, 2, pcm(8000, 2, 3000));
        assertTrue(a.hasAudio && b.hasAudio);
        assertEquals(2, b.channels);

        // A part without sound of 62563 us: 1001 bytes at 8 kHz mono, joined as 500 whole silent frames.
        AudioInfo silent = new AudioInfo();
        silent.endTime = 62563;

        // CONCAT: a, the silence, then b re-channelled to mono and resampled to 8 kHz.
        byte[] wav = run(new AudioMixer(Arrays.asList(a, silent, b), executor, 1));
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        assertEquals(1, h.getShort(22));            // channels
        assertEquals(8000, h.getInt(24));           // sample rate
        assertEquals(16000, h.getInt(28));          // byte rate
        assertEquals(2, h.getShort(32));            // block align of mono 16-bit
        assertEquals(wav.length - 44, h.getInt(40)); // data size
        assertEquals(wav.length - 8, h.getInt(4));
        short[] joined = samples(wav, 44);
        assertEquals(12500, joined.length);
        assertEquals(1000, joined[0]);
        assertEquals(1000, joined[7999]);
        assertEquals(0, joined[8499]);
        assertEquals(3000, joined[8500]);
        assertEquals(3000, joined[12499]);

        // MIX: equal volumes weigh 1/2 each while both play; the longest source (a) sets the length.
        short[] mixed = samples(run(new AudioMixer(Arrays.asList(a, b), executor, 2)), 44);
        assertEquals(8000, mixed.length);
        assertEquals(2000, mixed[0]);
        assertEquals(2000, mixed[3999]);
        assertEquals(500, mixed[4000]);
        executor.shutdownNow();
    }

    @Test
    public void pcmConversions() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File in = new File(dir, "in.pcm");
        File out = new File(dir, "out.pcm");

        // 8-bit unsigned to 16-bit signed: 0x80 is silence, 0xFF the top, 0x00 the bottom.
        Files.write(in.toPath(), new byte[]{(byte) 0x80, (byte) 0xFF, 0x00});
        AudioUtils.upmixPcm(in.getPath(), out.getPath(), 1);
        assertArrayEquals(new short[]{0, 127 << 8, -128 << 8}, samples(Files.readAllBytes(out.toPath()), 0));

        // 6 channels to 2 keeps the first two of every frame; 1 to 2 repeats the only one.
        ByteBuffer six = ByteBuffer.allocate(2 * 6 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 12; i++) six.putShort((short) i);
        Files.write(in.toPath(), six.array());
        AudioUtils.copyPcmChunks(in.getPath(), out.getPath(), 6, 2);
        assertArrayEquals(new short[]{0, 1, 6, 7}, samples(Files.readAllBytes(out.toPath()), 0));
        Files.write(in.toPath(), pcm(3, 1, 42));
        AudioUtils.copyPcmChunks(in.getPath(), out.getPath(), 1, 2);
        assertArrayEquals(new short[]{42, 42, 42, 42, 42, 42}, samples(Files.readAllBytes(out.toPath()), 0));

        // A 24-bit source (as a 24-bit WAV decodes) keeps the top two bytes of each 3-byte sample.
        File wav24 = new File(dir, "c.wav");
        Files.write(wav24.toPath(), new byte[]{0});
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_24BIT_PACKED);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav24.getPath()), format,
                new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        AudioInfo c = AudioUtils.readAudioInfo(wav24.getPath(), new StringBuilder());
        c.endTime = 250;
        c.volume = 1f;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        assertArrayEquals(new short[]{0x3322, 0x6655}, samples(run(new AudioMixer(List.of(c), executor, 2)), 44));
        executor.shutdownNow();
    }

    @Test
    public void micSoundStillInTheEncoderIsWrittenAtStop() throws Exception {
        CountDownLatch formatKnown = new CountDownLatch(1);
        List<Integer> written = new CopyOnWriteArrayList<>();
        BaseMuxerRecorder muxer = new BaseMuxerRecorder() {
            @Override
            public int addTrack(boolean video, MediaFormat mediaFormat) {
                // Holds the encoder here until the recording stops.
                formatKnown.countDown();
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }

            @Override
            public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
                written.add(info.size);
            }
        };
        AudioEncoder encoder = new AudioEncoder(muxer, null);
        Thread thread = new Thread(encoder);
        thread.start();
        formatKnown.await();
        encoder.queueAudio(new byte[512], 0);
        // The recorder stops its encoder threads by interrupting them.
        thread.interrupt();
        thread.join(5000);
        assertEquals(List.of(512), written);
    }
}
