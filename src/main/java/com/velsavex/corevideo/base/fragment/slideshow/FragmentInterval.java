/*
 * Lets the user choose a per-photo slideshow interval from five fixed values and shows the
 * resulting total, interval times the host activity's photo count. intervalIndex is the shared
 * state: setIntervalIndex picks the initial button, each check change rewrites it and refreshes
 * the total, and getInterval reads the chosen value.
 */
package com.velsavex.corevideo.base.fragment.slideshow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.SlideshowMediaActivity;

public class FragmentInterval extends Fragment {
    /**
     * Indexed by intervalIndex, 0 to 4; the default index 1 gives 2.
     */
    private static float[] intervals = new float[] {1f, 2f, 3f, 4f, 5f};
    private int intervalIndex = 1;
    private TextView totalTv ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_interval_slideshow, container, false);

        totalTv = contentView.findViewById(R.id.total_tv);
        updateTv();

        RadioGroup intervalRg = contentView.findViewById(R.id.interval_rg);
        intervalRg.setOnCheckedChangeListener((group, checkedId) -> onCheckedClicked(checkedId));
        // The child at intervalIndex is taken as that interval's button, so the group's children
        // must follow the order of intervals.
        RadioButton intervalRb = (RadioButton) intervalRg.getChildAt(intervalIndex) ;
        intervalRb.setChecked(true);
        // Syncs intervalIndex and the total text with whichever button ends up checked.
        onCheckedClicked(intervalRg.getCheckedRadioButtonId());

        return contentView ;
    }

    /**
     * An id outside the five buttons leaves intervalIndex unchanged but still refreshes the text.
     */
    private void onCheckedClicked(int checkedId) {
        if (checkedId == R.id.s1_rb) {
            intervalIndex = 0 ;
        } else if (checkedId == R.id.s2_rb) {
            intervalIndex = 1 ;
        } else if (checkedId == R.id.s3_rb) {
            intervalIndex = 2 ;
        } else if (checkedId == R.id.s4_rb) {
            intervalIndex = 3 ;
        } else if (checkedId == R.id.s5_rb) {
            intervalIndex = 4 ;
        }

        updateTv() ;
    }

    private void updateTv() {
        if (totalTv != null) {
            // Stays 0 when the host is not a SlideshowMediaActivity, giving a total of 0.
            int numOfPhotos = 0;
            if (getActivity() instanceof SlideshowMediaActivity) {
                numOfPhotos = ((SlideshowMediaActivity) getActivity()).getNumOfPhotos();
            }

            // E.g. index 2 (3) with 10 photos gives 30.
            float time = intervals[intervalIndex] * numOfPhotos ;
            totalTv.setText(getString(R.string.total_time, time));
        }
    }

    public float getInterval() {
        return intervals[intervalIndex] ;
    }

    /**
     * Must be 0 to 4, and it selects the initial button only if called before onCreateView.
     */
    public void setIntervalIndex(int intervalIndex) {
        this.intervalIndex = intervalIndex;
    }
}
