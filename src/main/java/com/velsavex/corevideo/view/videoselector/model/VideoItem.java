/*
 * Serializable selection passed through the intent to the recording screen: a video path and flag,
 * a music path, the clip's aspect ratio and a start and end time in ms; toString joins most fields
 * for logging.
 */
package com.velsavex.corevideo.view.videoselector.model;

import java.io.Serializable;

public class VideoItem implements Serializable {

    public String videoPath;
    public boolean isVideo;
    /**
     * The recording screen shows a preview only when this is non-null, even for video items.
     */
    public String musicPath;
    /**
     * Width over height: MediaPreviewHelper multiplies a height by it to get a width.
     */
    public float ratio;
    public int startMs;
    public int endMs;

    @Override
    public String toString() {
        return videoPath + " " + isVideo + " " + ratio + " " + startMs + " " + endMs;
    }
}
