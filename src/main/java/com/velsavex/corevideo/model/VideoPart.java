/*
 * Carries a part from the editor to export through a Parcel, so writeToParcel and the Parcel
 * constructor must keep the same field order. Trim start and length are not constructor arguments,
 * so a new part reads 0 for both until setTrimStart and setDurationUs run. The trim end is derived
 * from these two and is not stored.
 */
package com.velsavex.corevideo.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One part of a collage for export: its media file, trim window and where it sits in the output
 * (rects are fractions 0..1 of the output). Parts sort by videoIndex.
 */
public class VideoPart implements Parcelable, Comparable<VideoPart> {
    private int videoIndex;
    private String path;
    private boolean video;
    /**
     * Whether the part repeats; it is filled from the editor's enabled flag by the constructor or
     * by setEnabled.
     */
    private boolean loopable;
    private float volume;
    private int trimStart; // ms
    /**
     * Length of the trimmed window in microseconds, unlike trimStart, which is in ms.
     */
    private long durationUs;
    /**
     * Where the part is drawn: borderRect is its frame and srcRect is the shown crop, as fractions
     * of the media.
     */
    private RectF dstRect;
    private RectF borderRect;
    private RectF srcRect;
    private boolean border;

    public VideoPart(int videoIndex, String path, boolean video, boolean loopable, float volume,
                     RectF dstRect, RectF borderRect, RectF srcRect, boolean border) {
        this.videoIndex = videoIndex;
        this.path = path;
        this.video = video;
        this.loopable = loopable;
        this.volume = volume;
        this.dstRect = dstRect;
        this.borderRect = borderRect;
        this.srcRect = srcRect;
        this.border = border;
    }

    protected VideoPart(Parcel in) {
        videoIndex = in.readInt();
        path = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        video = in.readByte() != 0;
        loopable = in.readByte() != 0;
        volume = in.readFloat();
        trimStart = in.readInt();
        durationUs = in.readLong();
        // RectF is Parcelable, so its class loader is passed in to rebuild it.
        dstRect = in.readParcelable(RectF.class.getClassLoader());
        borderRect = in.readParcelable(RectF.class.getClassLoader());
        srcRect = in.readParcelable(RectF.class.getClassLoader());
        border = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(videoIndex);
        dest.writeString(path);
        dest.writeByte((byte) (video ? 1 : 0));
        dest.writeByte((byte) (loopable ? 1 : 0));
        dest.writeFloat(volume);
        dest.writeInt(trimStart);
        dest.writeLong(durationUs);
        dest.writeParcelable(dstRect, flags);
        dest.writeParcelable(borderRect, flags);
        dest.writeParcelable(srcRect, flags);
        dest.writeByte((byte) (border ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Parcelable needs this to rebuild parts, and arrays of parts, from a Parcel.
     */
    public static final Creator<VideoPart> CREATOR = new Creator<VideoPart>() {
        @Override
        public VideoPart createFromParcel(Parcel in) {
            return new VideoPart(in);
        }

        @Override
        public VideoPart[] newArray(int size) {
            return new VideoPart[size];
        }
    };

    @Override
    public int compareTo(VideoPart other) {
        // Orders by videoIndex only, so two parts with the same index compare equal;
        // Integer.compare avoids the overflow a subtraction could hit.
        return Integer.compare(videoIndex, other.videoIndex);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The editor keeps a part's repeat toggle as its enabled flag.
     */
    public void setEnabled(boolean enabled) {
        this.loopable = enabled;
    }

    public void setTrimStart(int trimStart) {
        this.trimStart = trimStart;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void setDurationUs(long durationUs) {
        this.durationUs = durationUs;
    }

    /**
     * Trim start in ms.
     */
    public int getStartTime() {
        return trimStart;
    }

    /**
     * Trim end in ms.
     */
    public int getEndTime() {
        // Start plus length in ms: trimStart 2000 and durationUs 5,000,000 give 2000 + 5000 =
        // 7000. The division drops any sub-millisecond remainder.
        return (int) (trimStart + durationUs / 1000);
    }

    public boolean isLoopable() {
        return loopable;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isVideo() {
        return video;
    }

    public RectF getDstRect() {
        return dstRect;
    }

    public RectF getBorderRect() {
        return borderRect;
    }

    public RectF getSrcRect() {
        return srcRect;
    }

    public boolean hasBorder() {
        return border;
    }

    public int getVideoIndex() {
        return videoIndex;
    }
}
