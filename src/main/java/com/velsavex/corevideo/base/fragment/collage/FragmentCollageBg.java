/*
 * Builds the background panel's controls and forwards each change to the host activity. A swatch
 * tap stores the colour in bgColor and sends it to the host, the photo button asks the host to
 * pick a photo, and the two seek bars send border width and radius as fractions. The bars start
 * from the host's current values, and only moves made by the user are forwarded.
 */
package com.velsavex.corevideo.base.fragment.collage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.BaseCollageActivity;

/**
 * Background panel of the collage editors: a colour palette, a photo background and the border
 * width and radius bars. The host must be a BaseCollageActivity.
 */
public class FragmentCollageBg extends Fragment {

    /**
     * Each entry becomes one equal-width swatch, so adding colours narrows every swatch.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    /**
     * White until a swatch is tapped; only swatch taps change it.
     */
    private int bgColor = Color.WHITE;

    public int getBgColor() {
        return bgColor;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_collage_bg, container, false);
        // The cast throws ClassCastException if any other activity hosts this panel.
        BaseCollageActivity host = (BaseCollageActivity) getActivity();

        LinearLayout colorsLl = v.findViewById(R.id.bg_colors_ll);
        for (int color : COLORS) {
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(view -> {
                bgColor = color;
                host.updateBgColor(color);
            });
            // Width 0 with weight 1 splits the row evenly among the swatches.
            colorsLl.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        v.findViewById(R.id.bg_photo_btn).setOnClickListener(view -> host.pickPhotoForBg());

        // Width 0..0.1 and radius 0..0.5 of the shorter side, in 100 steps.
        SeekBar widthSb = v.findViewById(R.id.border_width_sb);
        // Example: a width of 0.05 sets the bar to 50 and a radius of 0.25 also gives 50; dragging
        // the width bar to 80 sends 0.08.
        widthSb.setProgress((int) (host.getBorderWidth() * 1000));
        widthSb.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false for the setProgress calls above, so opening the panel does not
                // send the value back to the host.
                if (fromUser) host.updateBorderWidth(progress / 1000f);
            }
        });
        SeekBar radiusSb = v.findViewById(R.id.border_radius_sb);
        radiusSb.setProgress((int) (host.getBorderRadius() * 200));
        radiusSb.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) host.updateBorderRadius(progress / 200f);
            }
        });
        return v;
    }

    /**
     * Empty touch callbacks, so each bar listener overrides onProgressChanged alone.
     */
    private abstract static class BarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
