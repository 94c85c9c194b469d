package com.velsavex.corevideo.base.fragment.collage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.BaseCollageActivity;
import com.velsavex.corevideo.base.fragment.base.FragmentMusic;

/**
 * Music panel of the collage editors. Besides a music track it can take the sound of one of the
 * parts (goAudioSelector) and preview the chosen audio. A part's own sound has no start range.
 */
public class FragmentCollageMusic extends FragmentMusic {

    private boolean isPartAudio;

    public void setVideo(boolean isPartAudio) {
        this.isPartAudio = isPartAudio;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.frag_collage_music, container, false);
    }

    @Override
    protected void initUI(View v) {
        super.initUI(v);
        BaseCollageActivity host = (BaseCollageActivity) getActivity();
        v.findViewById(R.id.part_audio_btn).setOnClickListener(view -> host.goAudioSelector());
        v.findViewById(R.id.music_play_btn).setOnClickListener(view -> {
            if (host.isPlaying()) {
                host.stopMusic();
            } else {
                host.playMusic();
            }
        });
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (isPartAudio && rangeSb != null) {
            rangeSb.setVisibility(View.GONE);
        }
    }
}
