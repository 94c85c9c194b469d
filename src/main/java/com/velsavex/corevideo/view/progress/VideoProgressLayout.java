package com.velsavex.corevideo.view.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velsavex.corevideo.R;

/**
 * Recording progress of the segmented capture: a SegProgressBar filled by fraction, with a mark at
 * the end of every recorded segment.
 */
public class VideoProgressLayout extends FrameLayout {
    public SegProgressBar segmentBar;

    public VideoProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_video_progress, this);
        segmentBar = findViewById(R.id.segment_bar);
    }

    public void setMax(int max) {
        segmentBar.setMax(max);
    }

    /**
     * @param fraction 0..1 of the bar
     */
    public void setProgress(float fraction) {
        segmentBar.setProgress((int) (fraction * segmentBar.getMax()));
    }
}
