package com.velsavex.corevideo.overlay;

/**
 * A timeline item. Trim points and frame count (the clip length) are in ms, and duration is
 * trimEnd minus trimStart in both overlay classes.
 */
public interface MediaItem {
    void setTrimStart(int trimStart);
    void setEnabled(boolean enabled);
    void setIndex(int index);
    void setTrimEnd(int trimEnd);

    float getVolume();
    int getDuration();
    int getIndex();
    String getPath();
    boolean isVideo();
    int getTrimStart();
    int getFrameCount();
    boolean isEnabled();
    void setVolume(float volume);
    int getTrimEnd();
    boolean hasSource();
}
