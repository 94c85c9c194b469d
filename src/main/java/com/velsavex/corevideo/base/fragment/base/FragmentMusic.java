/*
 * Controls the background music of a video: adding or changing a track through BaseAudioActivity,
 * removing it, choosing the second of the track where playback starts, and setting separate
 * volumes for the video sound and the music. The host activity supplies the title and the music
 * selector, and setAudioLength supplies the track length. updateUI switches between an add-only
 * state and the full controls depending on whether that length is above zero. Changes are reported
 * through MusicListener, which must be set before the user removes music or moves the range bar.
 * Subclasses can swap the layout through inflateView; the change button and volume row are
 * optional in it.
 */
package com.velsavex.corevideo.base.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.BaseAudioActivity;
import com.xcsz.module.base.log.Logger;

public class FragmentMusic extends Fragment {

    private static final String TAG = "FragmentMusic";
    public static final String BUNDLE_VIDEO_LENGTH = "BUNDLE_VIDEO_LENGTH";
    private LinearLayout volumeLl;

    public interface MusicListener {
        void onMusicRemove();

        void onMusicRangeChange(int value);

        void onVideoVolumeChange(float value);

        void onAudioVolumeChange(float value);
    }

    private TextView nameTv;
    private TextView musicRemoveIv;
    private TextView musicChangeIv;
    private TextView musicAddIv;
    protected SeekBar rangeSb;
    protected float audioDurationMs;
    private float videoDurationMs;
    private MusicListener listener;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from seekTo and updateUI arrive here with fromUser
            // false and are ignored, so they do not loop back into seekTo.
            if(seekBar.getId()==R.id.range_music_sb) {
                if (fromUser) {
                    seekTo(progress);
                }
            }else if(seekBar.getId()==R.id.audio_volumn_sb){
                if(listener!=null) {
                    // Progress is scaled by 1/100, e.g. 50 gives 0.5f.
                    listener.onAudioVolumeChange(progress * 1.0f / 100);
                }
            }else if(seekBar.getId()==R.id.video_volumn_sb){
                if(listener!=null) {
                    listener.onVideoVolumeChange(progress * 1.0f / 100);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.frag_music, container, false);
    }

    protected void initUI(View v) {
        // Bundle.getInt yields 0 when the key is absent.
        this.videoDurationMs = getArguments().getInt(BUNDLE_VIDEO_LENGTH);
        nameTv = v.findViewById(R.id.music_name_tv);
        musicAddIv = v.findViewById(R.id.music_add);
        musicAddIv.setOnClickListener(view -> ((BaseAudioActivity) getActivity()).goMusicSelector());
        if(v.findViewById(R.id.music_change)!=null) {
            musicChangeIv = v.findViewById(R.id.music_change);
            musicChangeIv.setOnClickListener(view -> ((BaseAudioActivity) getActivity()).goMusicSelector());
        }
        musicRemoveIv = v.findViewById(R.id.music_remove);
        musicRemoveIv.setOnClickListener(view -> {
            // Zeroing the length first makes updateUI switch to the add-only state before the
            // listener hears of the removal.
            FragmentMusic.this.audioDurationMs = 0;
            updateUI();
            listener.onMusicRemove();
        });
        rangeSb = v.findViewById(R.id.range_music_sb);
        rangeSb.setOnSeekBarChangeListener(seekBarListener);
        View volumeView = v.findViewById(R.id.music_volume_ll);
        if(volumeView!=null){
            volumeLl = (LinearLayout)volumeView;
            SeekBar videoVolumeSb = v.findViewById(R.id.video_volumn_sb);
            SeekBar audioVolumeSb = v.findViewById(R.id.audio_volumn_sb);
            videoVolumeSb.setOnSeekBarChangeListener(seekBarListener);
            audioVolumeSb.setOnSeekBarChangeListener(seekBarListener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflateView(inflater, container);
        initUI(v);
        updateUI();
        return v;
    }

    /**
     * Takes a start offset in seconds and reports it in milliseconds, clamped so the video still
     * fits inside the rest of the track.
     */
    protected void seekTo(int value) {// in seconds
        Logger.log(TAG, "seekTo() max:" + value + " videoDuration:" + videoDurationMs + " audioDuration:" + audioDurationMs);
        // E.g. track 60000 ms, video 20000 ms: value 50 gives 70000 >= 60000, so the offset is
        // clamped to 40 s, the bar moves to 40 and 40000 is reported; value 10 reports 10000
        // unchanged. A track shorter than the video clamps to 0.
        if ((value * 1000) + videoDurationMs >= audioDurationMs) {
            int max = (int) ((audioDurationMs - videoDurationMs) / 1000.0f);
            max = max < 0 ? 0 : max;
            rangeSb.setProgress(max);
            listener.onMusicRangeChange(max * 1000);
        } else {
            listener.onMusicRangeChange(value * 1000);
        }
    }

    public void setAudioLength(int audioDuration) {
        // Before the view exists updateUI returns early; the stored length is applied later when
        // onCreateView calls updateUI.
        this.audioDurationMs = audioDuration;
        updateUI();
    }

    public void setListener(MusicListener listener) {
        this.listener = listener;
    }

    protected void updateUI() {
        // Returns early before initUI has bound the views or while there is no host activity.
        if(musicRemoveIv==null || rangeSb==null || musicAddIv==null
                || getActivity()==null){
            return;
        }
        String audioTitle = ((BaseAudioActivity) getActivity()).getAudioTitle();
        if (audioTitle != null) {
            nameTv.setVisibility(View.VISIBLE);
            nameTv.setText(audioTitle);
        } else {
            nameTv.setVisibility(View.GONE);
        }
        if (audioDurationMs > 0) {
            musicRemoveIv.setVisibility(View.VISIBLE);
            rangeSb.setVisibility(View.VISIBLE);
            if(volumeLl!=null){
                volumeLl.setVisibility(View.VISIBLE);
            }
            if(musicChangeIv!=null){
                musicChangeIv.setVisibility(View.VISIBLE);
            }
            musicAddIv.setVisibility(View.GONE);
            // Each refresh resets the start offset bar to 0, with its max in whole seconds, e.g.
            // 95500 ms gives 95.
            rangeSb.setProgress(0);
            rangeSb.setMax((int) (audioDurationMs/1000));
        } else {
            musicRemoveIv.setVisibility(View.GONE);
            nameTv.setVisibility(View.GONE);
            rangeSb.setVisibility(View.GONE);
            if(volumeLl!=null){
                volumeLl.setVisibility(View.GONE);
            }
            if(musicChangeIv!=null){
                musicChangeIv.setVisibility(View.GONE);
            }
            musicAddIv.setVisibility(View.VISIBLE);
        }
    }

}
