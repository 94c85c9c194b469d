/*
 * Mutable record of one audio source. It holds the track format read from the file (mime type,
 * sample rate, channel count, bit rate, largest input sample size, length), flags for whether
 * audio was found and whether reading failed, and the repeat, volume and time window used when
 * mixing; toString prints every field for logs.
 */
package com.velsavex.corevideo.model;

/**
 * One audio source for export and mixing. startTime, endTime and durationUs are in microseconds.
 */
public class AudioInfo {
    public String path;
    public String mimeType;
    public int sampleRate;
    public int channels;
    public int bitRate;
    public int maxInputSize;
    public long durationUs;
    public boolean hasAudio;
    public boolean hasError;
    public boolean isRepeat;
    public float volume;
    public long startTime;
    public long endTime;

    @Override
    public String toString() {
        return "AudioInfo{path=" + path + ", mimeType=" + mimeType + ", sampleRate=" + sampleRate
                + ", channels=" + channels + ", bitRate=" + bitRate + ", maxInputSize=" + maxInputSize
                + ", durationUs=" + durationUs + ", hasAudio=" + hasAudio + ", hasError=" + hasError
                + ", isRepeat=" + isRepeat + ", volume=" + volume + ", startTime=" + startTime
                + ", endTime=" + endTime + "}";
    }
}
