/*
 * Edits an overlay's start and end as fractions from 0 to 1 with a range bar running from 0 to
 * 100. The range reaches the fragment through updateFrag: as arguments that onCreate reads when
 * the fragment is not yet added, or through update once it is. onResume sends the stored range to
 * the bar, and user drags send fractions to TrimListener. startF and endF hold the current range;
 * oldMin and oldMax hold the last bar values, used to find which thumb moved.
 */
package com.velsavex.corevideo.base.fragment.textstickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jaygoo.widget.RangeSeekBar;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.model.item.TimedOverlay;
import com.xcsz.module.base.log.Logger;

public class FragmentOverlayTrim extends Fragment {
    /**
     * Range as fractions; onCreate defaults them to 0 and 1 when the arguments lack them.
     */
    private float startF;
    private float endF;
    /**
     * Bar values from 0 to 100.
     */
    private float oldMin;
    private float oldMax;

    public FragmentOverlayTrim() {
    }

    /**
     * When isNotAdded is true the range goes into the arguments, reusing any existing bundle, for
     * onCreate to read; otherwise it is applied at once through update.
     */
    public static void updateFrag(FragmentOverlayTrim trimFrag, TimedOverlay overlay, boolean isNotAdded) {
        Logger.log(TAG, "isNotAdded:" + isNotAdded + " startF:" + overlay.getStart() + " endF:" + overlay.getEnd());
        if (isNotAdded) {
            Bundle b = trimFrag.getArguments();
            if (b == null) {
                b = new Bundle();
                trimFrag.setArguments(b);
            }
            b.putFloat(BUNDLE_OVERLAY_START_TIME, overlay.getStart());
            b.putFloat(BUNDLE_OVERLAY_END_TIME, overlay.getEnd());
        } else {
            trimFrag.update(overlay.getStart(), overlay.getEnd());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate()");
        // Needs arguments set beforehand; updateFrag with isNotAdded true creates them.
        this.startF = getArguments().getFloat(BUNDLE_OVERLAY_START_TIME, 0);
        this.endF = getArguments().getFloat(BUNDLE_OVERLAY_END_TIME, 1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView()");
        View rootView = inflater.inflate(R.layout.frag_trim_overlay, container, false);
        // Seeded from the stored range, so a first drag of one thumb is not taken as a change of
        // the other; for example, startF 0.2 gives 20.
        oldMin = startF * 100;
        oldMax = endF * 100;
        sb = rootView.findViewById(R.id.range_trim_sb);
        // A 0..100 range makes value / 100 the fraction.
        sb.setRange(0, 100);
        sb.setOnRangeChangedListener(new com.jaygoo.widget.OnRangeChangedListener() {
            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                Logger.log(TAG, "min:" + min + " max:" + max + " isFromUser:" + isFromUser);
                // Only user moves notify, and each side only when it changed, so dragging one
                // thumb does not resend the other. For example, bar value 25 is sent as 0.25, and
                // kept as the range the next resume shows.
                if (isFromUser) {
                    if (min != oldMin) {
                        if (listener != null) {
                            listener.onMinChanged(min * 1.0f / 100f);
                        }
                        oldMin = min;
                        startF = min / 100f;
                    }
                    if (max != oldMax) {
                        if (listener != null) {
                            listener.onMaxChanged(max * 1.0f / 100f);
                        }
                        oldMax = max;
                        endF = max / 100f;
                    }
                }

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        // Applies the stored range to the bar now that it exists.
        update(startF, endF);
    }

    public void update(float start, float end) {
        Logger.log(TAG, "update() startF:" + start + " endF:" + end);
        startF = start;
        endF = end;
        // Before onCreateView there is no bar, so only the range is kept.
        if (sb != null) {
            // Scales to bar units; for example, 0.3 and 0.9 give 30 and 90.
            sb.setValue(start * 100, end * 100);
        }
    }


    public void setListener(TrimListener listener) {
        this.listener = listener;
    }

    /**
     * Both methods receive fractions from 0 to 1.
     */
    public interface TrimListener {
        void onMinChanged(float newStartF);

        void onMaxChanged(float newEndF);
    }

    private TrimListener listener;
    private RangeSeekBar sb;
    /**
     * Private keys, so only updateFrag writes them and only onCreate reads them.
     */
    private static final String BUNDLE_OVERLAY_START_TIME = "BUNDLE_OVERLAY_START_TIME";
    private static final String BUNDLE_OVERLAY_END_TIME = "BUNDLE_OVERLAY_END_TIME";

    private static final String TAG = "FragmentOverlayTrim";

}
