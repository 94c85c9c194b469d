// Stand-in for the project's copy of a Java SSRC port (not served by any registry): the constructor
// converts 16-bit little-endian interleaved PCM from srcRate to dstRate by linear interpolation.
// bytesPerSampleIn/Out (always 2), attenuation, dither and twoPass are not used.
package com.velsavex.corevideo.media.codec.recorder.pcm.resample;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SSRC {

    public SSRC(InputStream in, OutputStream out, int srcRate, int dstRate, int bytesPerSampleIn,
                int bytesPerSampleOut, int channels, int lengthBytes, double attenuation, int dither,
                boolean twoPass) throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));
        BufferedOutputStream bout = new BufferedOutputStream(out);
        int frames = lengthBytes / (2 * channels);
        byte[] frameBytes = new byte[2 * channels];
        short[] cur = new short[channels];
        short[] next = new short[channels];
        int loaded = 0;
        // There is no band-limiting filter here, unlike SSRC, so downsampling folds content above
        // the new Nyquist frequency back into the output.
        double step = (double) srcRate / dstRate;
        for (long j = 0; ; j++) {
            double p = j * step;
            int i = (int) p;
            if (i >= frames) {
                break;
            }
            while (loaded < Math.min(i + 2, frames)) {
                short[] t = cur;
                cur = next;
                next = t;
                din.readFully(frameBytes);
                for (int c = 0; c < channels; c++) {
                    next[c] = (short) ((frameBytes[2 * c] & 0xff) | (frameBytes[2 * c + 1] << 8));
                }
                loaded++;
            }
            short[] s0 = loaded - 1 == i ? next : cur;
            double f = p - i;
            for (int c = 0; c < channels; c++) {
                int v = (int) Math.round(s0[c] + (next[c] - s0[c]) * f);
                frameBytes[2 * c] = (byte) v;
                frameBytes[2 * c + 1] = (byte) (v >> 8);
            }
            bout.write(frameBytes);
        }
        bout.flush();
    }
}
