/*
 * Lets the user trim a video with the two thumbs of a range seek bar, keeping times in
 * milliseconds while the bar works in seconds. Start, end and length come from the arguments in
 * onCreate. The bar range and thumbs are applied in onStart once the view exists, and updateTime
 * pushes new values from outside while a view is present. User drags are converted back to
 * milliseconds and passed to TrimListener, and the selected length is shown in a text view.
 */
package com.velsavex.corevideo.base.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.jaygoo.widget.RangeSeekBar;
import com.velsavex.corevideo.R;
import com.xcsz.module.base.log.Logger;

public class FragmentTrim extends Fragment {

    /**
     * Smallest allowed gap between the thumbs, in seconds.
     */
    private static final int MIN_RANGE = 2;
    protected static final String TAG = "FragmentTrim";
    private RangeSeekBar seekBar;
    protected int startTimeMs;
    protected int endTimeMs;
    protected int durationMs;
    private TrimListener listener;
    private TextView videoDurationTv;
    public static final String BUNDLE_VIDEO_START_TIME = "BUNDLE_VIDEO_START_TIME";
    public static final String BUNDLE_VIDEO_END_TIME = "BUNDLE_VIDEO_END_TIME";
    public static final String BUNDLE_VIDEO_LENGTH = "BUNDLE_VIDEO_LENGTH";
    /**
     * Last thumb values seen, in seconds; they let a drag report only the thumb that actually
     * moved.
     */
    private float oldMin;
    private float oldMax;

    public interface TrimListener {
        void onStartTimeChanged(int startTime);

        void onEndTimeChanged(int endTime);
    }

    private void updateDuration(TextView videoDurationTv, float duration) {
        videoDurationTv.setText(getString(R.string.total_time, duration));
    }

    private void updateSb() {
        float durationSeconds = (durationMs * 1.0f / 1000);
        // A clip of 2 s or less gets a gap of its length minus 0.1 s, e.g. 1500 ms gives 1.4;
        // longer clips use 2.
        float minInterval = MIN_RANGE >= durationSeconds ? durationSeconds - 0.1f : MIN_RANGE;
        Logger.log(TAG, String.format("reverse:%s, durationUs:%s", minInterval, durationSeconds));
        // A zero length gives a gap of -0.1 and fails the length check, so the bar is left
        // untouched.
        if (minInterval < durationSeconds && durationSeconds > 0) {
            try {
                seekBar.setRange(0, durationSeconds, minInterval);
                seekBar.setValue(startTimeMs * 1.0f / 1000, endTimeMs * 1.0f / 1000);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    protected int getLayoutId() {
        return R.layout.frag_trim;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt yields 0 for any missing key, which updateSb treats as having no range.
        this.durationMs = getArguments().getInt(BUNDLE_VIDEO_LENGTH);
        this.startTimeMs = getArguments().getInt(BUNDLE_VIDEO_START_TIME);
        this.endTimeMs = getArguments().getInt(BUNDLE_VIDEO_END_TIME);
        Logger.log(TAG, String.format("durationInMs:%s, startTimeMs:%s, endTimeMs:%s", durationMs, startTimeMs, endTimeMs));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        seekBar = v.findViewById(R.id.range_trim_sb);
        videoDurationTv = v.findViewById(R.id.video_duration_tv);
        // Seeded from the stored times so the first drag does not report the thumb that did not
        // move.
        oldMin = startTimeMs * 1.0f / 1000;
        oldMax = endTimeMs * 1.0f / 1000;
        seekBar.setOnRangeChangedListener(new com.jaygoo.widget.OnRangeChangedListener() {
            @Override
            public void onStartTrackingTouch(RangeSeekBar rangeSeekBar, boolean isFromUser) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar rangeSeekBar, boolean isFromUser) {
            }

            @Override
            public void onRangeChanged(RangeSeekBar rangeSeekBar, float min, float max, boolean isFromUser) {
                Logger.log(TAG, "min:" + min + " max:" + max + " isFromUser:" + isFromUser);
                // Values set through setValue in updateSb arrive with isFromUser false and are not
                // sent back to the listener.
                if (isFromUser) {
                    if (min != oldMin) {
                        updateVideoStartTime(min);
                        oldMin = min;
                    }
                    if (max != oldMax) {
                        updateVideoEndTime(max);
                        oldMax = max;
                    }
                    updateDuration(videoDurationTv, max - min);
                }
            }
        });
        float trimDuration = ((endTimeMs - startTimeMs) * 1.0f) / (1000);
        updateDuration(videoDurationTv, trimDuration);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the bar null, updateTime does nothing, stored times included, until onCreateView
        // binds a new bar.
        seekBar = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so the bar exists when its range and thumbs are applied.
        updateSb();
    }

    public void setListener(TrimListener listener) {
        this.listener = listener;
    }

    public void updateTime(int startTime, int endTime, int durationInMs) {
        if (seekBar != null && videoDurationTv != null) {
            this.startTimeMs = startTime;
            this.endTimeMs = endTime;
            this.durationMs = durationInMs;
            float trimDuration = (endTimeMs - startTimeMs) * 1.0f / (1000);
            updateSb();
            updateDuration(videoDurationTv, trimDuration);
        }
    }

    protected void updateVideoEndTime(float value) {
        // Seconds to milliseconds with truncation, e.g. 3.25 gives 3250.
        endTimeMs = (int) (1000 * value);
        if (listener != null) {
            listener.onEndTimeChanged(endTimeMs);
        }
    }

    protected void updateVideoStartTime(float value) {
        startTimeMs = (int) (1000 * value);
        if (listener != null) {
            listener.onStartTimeChanged(startTimeMs);
        }
    }

}
