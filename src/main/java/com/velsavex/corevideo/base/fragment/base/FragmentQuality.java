/*
 * Shows the width, height and duration of a VideoClip passed in its arguments and records which
 * quality radio button the user checks, as a code callers read through getVideoQuality.
 */
package com.velsavex.corevideo.base.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.model.VideoClip;

public class FragmentQuality extends Fragment {

    public static final String BUNDLE_VIDEO_INFO = "BUNDLE_VIDEO_INFO";
    private VideoClip videoModel;
    /**
     * Codes are 3 for low, 2 for medium and 1 for high; the default 3 matches low until a button
     * is checked.
     */
    private int videoQuality = 3;

    private void onCheckedClicked(int checkedId) {
        if (checkedId == R.id.low_quality_rb) {
            videoQuality = 3;
        } else if (checkedId == R.id.medium_quality_rb) {
            videoQuality = 2;
        } else if (checkedId == R.id.high_quality_rb) {
            // Any other id leaves the previous code in place.
            videoQuality = 1;
        }
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a VideoClip under BUNDLE_VIDEO_INFO; onCreateView reads its
        // fields directly.
        videoModel = (VideoClip) getArguments().getSerializable(BUNDLE_VIDEO_INFO);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_quality, container, false);
        TextView videoInfoTv = v.findViewById(R.id.video_info_tv);
        videoInfoTv.setText("Video Info: " + videoModel.width + "x" + videoModel.height + "   " + videoModel.durationMs);
        RadioGroup qualityRg = v.findViewById(R.id.quality_rg);
        qualityRg.setOnCheckedChangeListener((group, checkedId) -> onCheckedClicked(checkedId));
        return v;
    }
}
