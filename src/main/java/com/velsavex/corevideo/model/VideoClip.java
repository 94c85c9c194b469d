package com.velsavex.corevideo.model;

import java.io.Serializable;

/**
 * One video file of an edit: its size, length and trim window (all times in ms). Serializable so
 * an array travels as one intent extra.
 */
public class VideoClip implements Serializable {
    public String path;
    public boolean isVerified;
    public int durationMs;
    public int startMs;
    public int endMs;
    public float focusOffsetX;
    public float focusOffsetY;
    public int width;
    public int height;
    public int rotation;
    public boolean hasAudio;
}
