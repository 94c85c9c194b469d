package com.velsavex.corevideo.overlay;

/**
 * A timeline item. Trim points and the video length are in ms, and duration is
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
    int getVideoLength();
    boolean isEnabled();
    void setVolume(float volume);
    int getTrimEnd();
    boolean hasSource();
}
