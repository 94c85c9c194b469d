/*
 * Adds a slot selector to the FragmentGrid filter list, so a grid tap applies its effect to one
 * slot or to all of them. onCreateView clears the grid layout's radio group and fills it with
 * "All" plus one button per layout slot, with slot 1 checked. A tap reaches onOpClick, which
 * stores the chosen index, reports the slot index, filter id and effect to FilterListener, and
 * redraws the grid. The options are the effects list of the host activity, which must be a
 * BaseMediaActivity; the slot count needs a SquareMediaActivity.
 */
package com.velsavex.corevideo.base.fragment.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.SquareMediaActivity;
import com.velsavex.corevideo.base.BaseMediaActivity;
import com.velsavex.corevideo.base.fragment.base.FragmentGrid;

public class FragmentSquareFilter extends FragmentGrid {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        int layoutCount = ((SquareMediaActivity) getActivity()).getLayoutCount();
        RadioGroup rg = rootView.findViewById(R.id.ops_rg);
        this.radioGroup = rg;
        // Clears whatever the layout held, so child positions match slot numbers for
        // getVideoIndex.
        rg.removeAllViews();
        for (int i = 0; i <= layoutCount; i++) {
            RadioButton rb = new RadioButton(getActivity());
            if (i == 0) {
                rb.setText("All");
            } else {
                // Slot 1 is checked by default, not "All", so a filter goes to index 0 unless the
                // user changes it.
                if (i == 1) {
                    rb.setChecked(true);
                }
                rb.setText("" + i);
            }
            // note that the value returned here always an integer
            rb.setId(View.generateViewId());
            RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.leftMargin = 8;
            param.rightMargin = 8;
            rb.setLayoutParams(param);
            rg.addView(rb);
        }
        // With one slot the selector is hidden and slot 1 stays checked, so every filter goes to
        // index 0.
        if (layoutCount == 1) {
            rg.setVisibility(View.GONE);
        } else {
            rg.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Child position minus one: "All" gives -1, and button "3" at position 3 gives 2.
     */
    private int getVideoIndex(RadioGroup rg) {
        int buttonId = rg.getCheckedRadioButtonId();
        View rb = rg.findViewById(buttonId);
        int idx = rg.indexOfChild(rb);
        int videoIndex = idx - 1;
        return videoIndex;
    }

    @Override
    protected void onOpClick(int opId) {
        // curIndex is updated before notifyDataSetChanged, so the redraw sees the new value.
        curIndex = opId;
        // Without a listener the grid still redraws.
        if (listener != null) {
            int videoIndex = getVideoIndex(radioGroup);
            // opId is used as a position in ops.
            this.listener.onFilterSelected(videoIndex, opId, ops.get(opId));
        }
        gridAdapter.notifyDataSetChanged();
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    @Override
    protected void populateOps() {
        ops = ((BaseMediaActivity)getActivity()).getEffects();
    }

    private FilterListener listener;
    /**
     * Kept so onOpClick can read the selected slot.
     */
    private RadioGroup radioGroup;

    public interface FilterListener {
        /**
         * on filter selected
         *
         * @param index    the video index, -1 means all video
         * @param filterId the filter id
         * @param effect   the collage layout
         */
        void onFilterSelected(int index, int filterId, CollageLayout effect);
    }
}
