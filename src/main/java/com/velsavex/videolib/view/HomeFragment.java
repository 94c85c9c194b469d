/*
 * Inflates the home layout and gives each button in BUTTON_IDS a listener that passes the clicked
 * view's id to the hosting activity's onBtnClick, which decides what the button does.
 */
package com.velsavex.videolib.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.HomeBaseActivity;
import com.velsavex.corevideo.R;

/**
 * Home buttons; each click is passed to the hosting HomeBaseActivity as the button id.
 */
public class HomeFragment extends Fragment {
    /**
     * Every id here must exist in frag_home, because findViewById returns null for an id the
     * layout lacks and the listener call below then throws while the view is created.
     */
    private static final int[] BUTTON_IDS = {R.id.btn_slideshow, R.id.btn_video_square, R.id.btn_video_reverse,
            R.id.btn_video_compress, R.id.btn_video2audio, R.id.btn_home_speed, R.id.btn_video_mixer,
            R.id.btn_home_camera, R.id.btn_home_square, R.id.btn_home_collage, R.id.btn_clips, R.id.btn_home_template,
            R.id.btn_photo_shape, R.id.btn_photo_pip, R.id.btn_photo_tilt, R.id.btn_photo_filters, R.id.btn_photo_crop,
            R.id.btn_photo_cover, R.id.btn_filters_camera};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_home, container, false);
        for (int id : BUTTON_IDS) {
            // The host is cast when a click happens, not when the view is created, so a host that
            // is not a HomeBaseActivity fails only on its first click.
            rootView.findViewById(id).setOnClickListener(v -> ((HomeBaseActivity) getActivity()).onBtnClick(v.getId()));
        }
        return rootView;
    }
}
