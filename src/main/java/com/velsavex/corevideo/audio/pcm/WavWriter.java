/*
 * Wraps a raw PCM file in a 44-byte WAV header that declares 16-bit PCM. pcmToWav measures the
 * input file and has writeWavHeader emit the RIFF, fmt and data chunk headers from that size. It
 * then copies the PCM bytes unchanged after the header in chunks, checking for interrupts between
 * chunks.
 */
package com.velsavex.corevideo.audio.pcm;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavWriter {

    /**
     * channelIn is an AudioFormat channel mask used only to size the copy buffer. channel is the
     * plain channel count written to the header.
     */
    public static void pcmToWav(final int sampleRate, final int channelIn, final int channel, final String inFilePath, final String outFilePath) throws IOException, InterruptedException {

        // getMinBufferSize returns a negative error code for unsupported parameters, and the array
        // allocation below then throws.
        int audioRecordSize = AudioRecord.getMinBufferSize(sampleRate, channelIn, AudioFormat.ENCODING_PCM_16BIT);

        byte[] audioDatas = new byte[audioRecordSize];

        // Bytes per second for 16-bit samples: 44100 Hz with 2 channels gives 16*44100*2/8 =
        // 176400.
        long byteRate = 16 * sampleRate * channel / 8;

        try (FileInputStream fis = new FileInputStream(inFilePath)) {
            try (FileOutputStream fos = new FileOutputStream(outFilePath)) {
                // 直接获取channel 拿到fis 的大小
                long totalAudioLen = fis.getChannel().size();
                //由于不包括RIFF和WAV这8个字节
                // 所以是RIFF 大小就是wave 的大小 + 后面data 数据的大小
                long totalDataLen = totalAudioLen + 36;

                // The header comes first, built from the size read up front. For example,
                // 1,000,000 PCM bytes give a data size of 1,000,000 and a RIFF size of 1,000,036.
                writeWavHeader(fos, totalAudioLen, totalDataLen, sampleRate, channel, byteRate);

                int size;
                while ((size = fis.read(audioDatas)) != -1) {
                    // Checked between chunks. A partly written output file stays in place when the
                    // exception is thrown.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    fos.write(audioDatas, 0, size);
                }
            }
        }
    }


    /**
     * 加入wav文件头
     */
    private static void writeWavHeader(FileOutputStream out, long totalAudioLen,
                                       long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        // Multi-byte fields are written lowest byte first, keeping only the low 32 bits of each
        // length or rate.
        byte[] header = new byte[44];
        /** RIFF */
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        /** 文件总长度，不包含前8个字节 */
        header[4] = (byte) (totalDataLen & 0xff);
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        /** WAVE */
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        /** 'fmt' chunk */
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        /** 4 bytes: size of 'fmt' chunk */
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        /** format = 1表示PCM/ 3表示float pcm 编码 */
        header[20] = 1;
        header[21] = 0;
        /** 声道个数 */
        header[22] = (byte) channels;
        header[23] = 0;
        /** 采样频率 */
        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        /** byteRate 是指每秒所需要的字节数,计算公式是：采样率x位深度x声道数/8 **/
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        /** 块对齐, 其大小是通道数目与结点大小（即存放一个样本的字节数）的乘积。 **/
        header[32] = (byte) (channels * 2);
        header[33] = 0;
        /** 位深度  */
        header[34] = 16;
        header[35] = 0;
        /** data */
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        /** 数据块的大小 */
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        /** data数据在后续 */
        out.write(header, 0, 44);
    }
}
