/*
 * Shows music in a two-tab pager whose fragments call playMusic, stopMusic and onMusicSelected on
 * this activity, which owns a single MediaPlayer. Each preview releases the previous player before
 * creating a new one, so at most one exists. Hiding the screen, a failed preview or choosing a
 * track also releases it. Choosing a track ends the activity with RESULT_OK and the track's path.
 */
package com.velsavex.corevideo;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.velsavex.corevideo.view.musicselector.BaseMusicFragment;
import com.velsavex.corevideo.view.musicselector.adapter.FixedTabsPagerAdapter;
import com.velsavex.corevideo.view.musicselector.model.MusicItem;
import com.xcsz.module.base.log.Logger;

/**
 * Featured (assets) and local music in two tabs; a row previews the track, "use" returns its path
 * as INTENT_AUDIO_PATH.
 */
public class MusicSelectorActivity extends AppCompatActivity {
    private static final String TAG = "MusicSelectorActivity";

    /**
     * Null when nothing is playing; every path that drops or replaces it goes through stopMusic,
     * so the old native player is released first.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_selector);
        ViewPager viewPager = findViewById(R.id.music_vp);
        viewPager.setAdapter(new FixedTabsPagerAdapter(this, getSupportFragmentManager()));
    }

    @Override
    protected void onStop() {
        // Releasing here keeps a preview from playing on after the screen is hidden.
        stopMusic();
        super.onStop();
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void playMusic(MusicItem item) {
        stopMusic();
        mediaPlayer = new MediaPlayer();
        try {
            // Featured tracks are assets named "music/..."; local tracks are file paths.
            if (item.path.startsWith(BaseMusicFragment.MUSIC_PATTERN)) {
                // openFd gives a slice of the package file, so the start offset and length must be
                // passed with the descriptor; the descriptor is closed once setDataSource has
                // taken it.
                AssetFileDescriptor afd = getAssets().openFd(item.path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(item.path);
            }
            // prepare is synchronous, so the UI thread waits here until the track is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // A failed open or prepare releases the player, leaving no half-set player behind.
            Logger.log(TAG, "playMusic() failed:" + e.getMessage());
            stopMusic();
        }
    }

    public void onMusicSelected(MusicItem item) {
        // The preview is stopped before the result is set, so it does not outlive the activity.
        stopMusic();
        Intent intent = new Intent();
        intent.putExtra("INTENT_AUDIO_PATH", item.path);
        setResult(RESULT_OK, intent);
        finish();
    }
}
