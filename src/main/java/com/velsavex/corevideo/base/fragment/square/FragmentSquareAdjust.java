/*
 * Builds a row of radio buttons, "All" plus one per layout slot, and turns the four action buttons
 * into AdjustListener calls for the chosen slot. The slot count and draw mode come from the host
 * activity, which must be a SquareMediaActivity. Each click handler reads the checked button
 * through getVideoIndex, so "All" gives -1 and slot n gives n - 1. The size button calls the
 * listener first and then reloads its icon from the activity's draw mode. The listener must be set
 * before any button is clicked, since the handlers call it directly.
 */
package com.velsavex.corevideo.base.fragment.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.SquareMediaActivity;
import com.xcsz.module.base.log.Logger;

public class FragmentSquareAdjust extends Fragment {
    /**
     * Receives every action; set through setListener.
     */
    protected AdjustListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_video_adjust, container, false);

        int layoutCount = ((SquareMediaActivity) getActivity()).getLayoutCount();
        RadioGroup rg = rootView.findViewById(R.id.videos_sg);
        // Runs layoutCount + 1 times: position 0 is "All", checked by default, and then slots
        // 1..layoutCount; for example, a count of 3 gives All, 1, 2, 3.
        for (int i = 0; i <= layoutCount; i++) {

            RadioButton rb = new RadioButton(getActivity());
            if (i == 0) {
                rb.setChecked(true);
                rb.setText("All");
            } else {
                rb.setText("" + i);
            }
            // note that the value returned here always an integer
            rb.setId(View.generateViewId());
            RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Layout margins are in pixels, so these are 8 px on each side.
            param.leftMargin = 8;
            param.rightMargin = 8;
            rb.setLayoutParams(param);
            rg.addView(rb);
        }

        rootView.findViewById(R.id.flipx_iv).setOnClickListener(v -> {
            int videoIndex = getVideoIndex(rg);
            listener.flipX(videoIndex);
        });
        rootView.findViewById(R.id.flipy_iv).setOnClickListener(v -> {
            int videoIndex = getVideoIndex(rg);
            listener.flipY(videoIndex);
        });
        rootView.findViewById(R.id.rotation_iv).setOnClickListener(v -> {
            int videoIndex = getVideoIndex(rg);
            listener.rotate(videoIndex);
        });

        ImageView sizeIv = rootView.findViewById(R.id.size_iv);
        // Shows the icon for the current draw mode before any click.
        updateFlipBtn(sizeIv, ((SquareMediaActivity) getActivity()).getDrawMode());

        sizeIv.setOnClickListener(v -> {
            int videoIndex = getVideoIndex(rg);
            listener.changeSize(videoIndex);
            // Reads the mode only after the listener has run, so the icon matches the mode the
            // activity holds after the change.
            updateFlipBtn(sizeIv, ((SquareMediaActivity) getActivity()).getDrawMode());
        });
        // With one slot the row is hidden; "All" stays checked, so every action is sent with index
        // -1.
        if (layoutCount == 1) {
            rg.setVisibility(View.GONE);
        } else {
            rg.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    private void updateFlipBtn(ImageView sizeIv, int drawMode) {
        // Draw mode 1 shows the full icon, and any other value shows the fit icon.
        boolean drawStatusMode = drawMode == 1;
        sizeIv.setImageResource(drawStatusMode ? R.drawable.photo_full_big : R.drawable.photo_fit_big);
    }

    /**
     * Uses the checked button's child position minus one; for example, button "2" sits at position
     * 2 and gives index 1.
     */
    private int getVideoIndex(RadioGroup rg) {
        int buttonId = rg.getCheckedRadioButtonId();
        View rb = rg.findViewById(buttonId);
        int idx = rg.indexOfChild(rb);
        int videoIndex = idx - 1;
        Logger.log(TAG, "getVideoIndex() videoIndex:" + videoIndex);
        return videoIndex;
    }

    public void setListener(AdjustListener listener) {
        this.listener = listener;
    }

    /**
     * Each method gets the slot index worked out by getVideoIndex.
     */
    public interface AdjustListener {
        /**
         * flip X
         *
         * @param index the video index, -1 means all
         */
        void flipX(int index);

        /**
         * flip Y
         *
         * @param index the video index, -1 means all
         */
        void flipY(int index);

        /**
         * rotate
         *
         * @param index the video index, -1 means all
         */
        void rotate(int index);

        /**
         * change size
         *
         * @param index the video index, -1 means all
         */
        void changeSize(int index);
    }

    /**
     * Log tag used by getVideoIndex.
     */
    private static final String TAG = "FragmentSquareAdjust";
}
