/*
 * Lets the user choose between parallel and sequential playback with two radio buttons, stores the
 * choice in videoPlayMode and reports each new choice to an optional listener.
 */
package com.velsavex.corevideo.base.fragment.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;

public class FragmentVideoPlay extends Fragment {
    // 2 = parallel, 1 = sequence
    private int videoPlayMode = 2;

    private OnPlayModeListener listener ;
    /**
     * Returns 2 until the sequence button is checked, as set by the field initializer.
     */
    public int getVideoPlayMode() {
        return videoPlayMode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_video_play, container, false);
        RadioButton parallelRb = contentView.findViewById(R.id.radio_parallel);
        RadioButton sequenceRb = contentView.findViewById(R.id.radio_sequence);
        // Only the button becoming checked acts; the one being unchecked gets isChecked false and
        // is ignored, so each switch fires one callback.
        parallelRb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                videoPlayMode = 2 ;
                // A listener is optional; without one the mode is only stored.
                if (listener != null) {
                    listener.onPlayModeSelected(videoPlayMode);
                }
            }
        });
        sequenceRb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                videoPlayMode = 1 ;
                if (listener != null) {
                    listener.onPlayModeSelected(videoPlayMode);
                }
            }
        });

        return contentView ;
    }

    public interface OnPlayModeListener {
        void onPlayModeSelected(int playMode) ;
    }

    public void setListener(OnPlayModeListener listener) {
        this.listener = listener;
    }
}
