/*
 * Adds an optional background audio track to the video editing screen. The user picks audio
 * through a system picker, and paths starting with "music/" are read from app assets. Each track
 * is checked, loaded into a MediaPlayer, and follows the play, pause, reset, start and stop calls
 * of the video base class. The music fragment reports start-time and volume changes through the
 * listener methods. The audio path, start time and both volumes are attached to the generator
 * intent. The player is rebuilt from audioPath by start() and onMusicAdd and released by stop()
 * and onMusicRemove.
 */
package com.velsavex.corevideo.base;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.annotation.Nullable;

import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.PermissionChecker;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.fragment.base.FragmentMusic;
import com.velsavex.corevideo.storage.AudioUtils;
import com.xcsz.module.base.log.Logger;
import com.xcsz.module.base.message.MessageHelper;

public class BaseAudioActivity extends BaseVideoUIActivity implements FragmentMusic.MusicListener {
    private static final String TAG = "BaseAudioActivity";

    /**
     * Created in initFrags and shown when the music button is clicked.
     */
    protected FragmentMusic musicFrag;

    /**
     * Selected track, or null when none is set; the field is only assigned once the metadata check
     * passes.
     */
    protected String audioPath;
    private String audioTitle;
    /**
     * Offset in ms where audio starts; set from the music fragment and used for seeking on create
     * and reset.
     */
    private int audioStartTimeMs;
    /**
     * Full track length in ms, read from the player after prepare.
     */
    private int audioEndTimeMs;
    private MediaPlayer audioMediaPlayer;
    /**
     * Each volume is 1.0 after initFrags; the audio volume is applied to both channels of the
     * player.
     */
    private float audioVolume;
    protected float videoVolume;


    /**
     * Length from the chosen start to the track end; an end of 180000 and a start of 30000 give
     * 150000. Both are 0 until a player has been prepared.
     */
    protected long getAudioDurationMs() {
        return audioEndTimeMs - audioStartTimeMs;
    }
    public String getAudioTitle() {
        return audioTitle;
    }
    /**
     * Returns 0 here; the value is handed to the music fragment as BUNDLE_VIDEO_LENGTH.
     */
    protected int getVideoTimeMs() {
        return 0;
    }

    /**
     * Opens a picker for any audio type when storage permission is held; otherwise it only
     * requests the permission.
     */
    public void goMusicSelector() {
        Logger.debug(TAG, "goMusicSelector()");
        if (PermissionChecker.hasStoragePermission(this)) {
            // go to music selector
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            try {
                // REQ_AUDIO_SELECT is matched in onActivityResult.
                startActivityForResult(intent, REQ_AUDIO_SELECT);
            } catch (Exception e) {
                e.printStackTrace();
                // A missing picker or any other launch failure is logged and reported instead of
                // crashing.
                reportException(e);
            }
        } else {
            PermissionChecker.requestStoragePermission(this, false);
        }
    }

    @Override
    public void goVideoGenerator(Intent intent) {
        // Audio settings are added before the base class launches the generator; audioPath is null
        // when no music is set.
        intent.putExtra("INTENT_AUDIO_START", audioStartTimeMs);
        intent.putExtra("INTENT_AUDIO_PATH", audioPath);
        intent.putExtra("INTENT_VIDEO_VOLUME", videoVolume);
        intent.putExtra("INTENT_AUDIO_VOLUME", audioVolume);

        super.goVideoGenerator(intent);
    }
    @Override
    protected void initFrags() {
        super.initFrags();

        musicFrag = new FragmentMusic();
        musicFrag.setListener(this);

        // Both volumes start at full level each time the fragments are set up.
        videoVolume = 1.0f;
        audioVolume = 1.0f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK results are handled, and other result codes are not passed to the
        // superclass. Audio picker results are handled here; other request codes go to the
        // superclass.
        Logger.debug(TAG, "onActivityResult() requestCode:" + requestCode + " resultCode:" + resultCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_AUDIO_SELECT) {
                if (data != null) {
                    try {
                        // This local shadows the field, which only onMusicAdd sets. When no path
                        // can be resolved from the intent data, the INTENT_AUDIO_PATH extra is
                        // tried.
                        String audioPath = AssetUtils.getPathFromIntent(this, data);
                        Logger.debug(TAG, "audio path:" + audioPath);
                        if (audioPath == null) {
                            audioPath = data.getStringExtra("INTENT_AUDIO_PATH");
                        }
                        if (audioPath != null) {
                            onMusicAdd(audioPath);
                        } else {
                            MessageHelper.showMessage(this, "The music you add is not valid.");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        // A failure while resolving or loading shows the same message as an
                        // invalid track.
                        MessageHelper.showMessage(this, "The music you add is not valid.");
                        reportException(e);
                    }
                } else {
                    MessageHelper.showMessage(this, "The music you add is not valid.");
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    @Override
    public void onAudioVolumeChange(float volume) {
        // Kept for the generator and applied at once to the live player on both channels.
        audioVolume = volume;

        if (audioMediaPlayer != null) {
            audioMediaPlayer.setVolume(audioVolume, audioVolume);
        }
    }
    @Override
    public void onBtnClick(View v) {
        // Play, pause and replay control video and audio together through the overrides below; the
        // music button switches to the music fragment. The click is always forwarded to the base
        // class afterwards.
        int id = v.getId();

        if (id == R.id.play_iv) {
            play();
        } else if (id == R.id.preview_tv || id == R.id.preview_iv || id == R.id.pause_iv) {
            pause();
        } else if (id == R.id.replay_iv) {
            replay();
        } else if (id == R.id.btn_editor_music) {
            if (curFrag != musicFrag) {
                // Arguments are attached only when the fragment has none; later clicks update that
                // same bundle with the current video length.
                Bundle bundle = musicFrag.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                    try {
                        musicFrag.setArguments(bundle);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bundle.putInt("BUNDLE_VIDEO_LENGTH", getVideoTimeMs());

                curFrag = musicFrag;
                updateFragment();
            }
        }

        super.onBtnClick(v);
    }


    /**
     * Validates the picked audio and prepares it for playback.
     * @param musicPath
     */
    public void onMusicAdd(String musicPath) {
        // Metadata is read first. The path is kept only if a player can also be built from it;
        // otherwise it is cleared and the fragment gets length 0.
        Logger.debug(TAG, "onMusicAdd()");
        logInfo.append(" audioPath:").append(musicPath);

        Pair<Boolean, String> metadata = AudioUtils.readMetadata(this, musicPath, logInfo);
        boolean valid = metadata.first;
        if (valid) {
            Logger.debug(TAG, "Title:" + metadata.second);
            audioTitle = metadata.second;
            audioPath = musicPath;
            createAudioMediaPlayer();

            if (audioMediaPlayer != null) {
                // The prepared player's duration in ms is what the fragment shows as the track
                // length.
                musicFrag.setAudioLength(audioMediaPlayer.getDuration());
            } else {
                // the player could not open or prepare it
                audioPath = null;
                musicFrag.setAudioLength(0);
                MessageHelper.showMessage(this, "The music you added is not valid.");
            }
        } else {
            MessageHelper.showMessage(this, "The music you added is not valid.");
        }
    }

    @Override
    public void onMusicRangeChange(int start) {
        // Pauses both tracks first, then seeks the audio player to the new start; later resets and
        // player rebuilds also seek there.
        pause();

        audioStartTimeMs = start;
        if (audioMediaPlayer != null) {
            audioMediaPlayer.seekTo(start);
        }
    }

    @Override
    public void onMusicRemove() {
        // With the player released and the path cleared, later start() calls build no player and
        // the generator gets no audio path.
        releaseAudioMediaPlayer();

        audioPath = null;
    }

    @Override
    public void onVideoVolumeChange(float volume) {
        videoVolume = volume;
    }

    @Override
    protected void pause() {
        super.pause();

        // The audio player is paused only while it plays, and play() starts it only while it is
        // stopped.
        if (audioMediaPlayer != null && audioMediaPlayer.isPlaying()) {
            audioMediaPlayer.pause();
        }
    }

    @Override
    protected void play() {
        super.play();

        Logger.debug(TAG, "play() audioMediaPlayer != null ?" + (audioMediaPlayer != null));
        if (audioMediaPlayer != null && !audioMediaPlayer.isPlaying()) {
            audioMediaPlayer.start();
        }
    }

    @Override
    protected void reset() {
        // Rewinds the audio to the chosen start and leaves it paused, alongside the base reset.
        super.reset();
        Logger.debug(TAG, "reset() audioStartTimeMs:" + audioStartTimeMs);
        if (audioMediaPlayer != null) {
            audioMediaPlayer.seekTo(audioStartTimeMs);
            if (audioMediaPlayer.isPlaying()) {
                audioMediaPlayer.pause();
            }
        }
    }
    @Override
    protected void start() {
        super.start();
        Logger.debug(TAG, "start()");

        // Rebuilds the audio player for the current path each time the base start runs.
        createAudioMediaPlayer();
    }
    @Override
    protected void stop() {
        Logger.debug(TAG, "stop()");

        super.stop();

        // Audio is released after the base stop has run.
        releaseAudioMediaPlayer();
    }
    private void createAudioMediaPlayer() {
        // Any existing player is released first, so at most one is held; with a null path the
        // method ends with no player.
        Logger.debug(TAG, "createAudioMediaPlayer()");
        if (audioMediaPlayer != null) {
            audioMediaPlayer.release();
            audioMediaPlayer = null;
        }

        if (audioPath != null) {
            try {
                audioMediaPlayer = new MediaPlayer();
                audioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // bundled tracks are read from the app assets
                if (audioPath.startsWith("music/")) {
                    // Asset tracks are read through the asset's file descriptor, using its start
                    // offset and length within the package file.
                    AssetFileDescriptor asset = getAssets().openFd(audioPath);
                    long start = asset.getStartOffset();
                    long end = asset.getLength();
                    audioMediaPlayer.setDataSource(asset.getFileDescriptor(), start, end);
                    asset.close();
                } else {
                    audioMediaPlayer.setDataSource(audioPath);
                }
                audioMediaPlayer.prepare();
                // The full duration becomes the end time, so getAudioDurationMs counts from
                // audioStartTimeMs to the track end.
                audioEndTimeMs = audioMediaPlayer.getDuration();
                audioMediaPlayer.setVolume(audioVolume, audioVolume);
                audioMediaPlayer.seekTo(audioStartTimeMs);

                Logger.debug(TAG, "audioEndTimeMs:" + audioEndTimeMs);
            } catch (Exception e) {
                e.printStackTrace();
                // A player that failed to open or prepare is not kept.
                audioMediaPlayer.release();
                audioMediaPlayer = null;
            }
        }
    }
    protected boolean isPlaying() {
        // Reports only the audio player's state; false when no track is loaded.
        return audioMediaPlayer != null ? audioMediaPlayer.isPlaying() : false;
    }

    private void releaseAudioMediaPlayer() {
        // Stops a playing player before releasing it, then clears the field, so repeated calls do
        // nothing.
        Logger.debug(TAG, "releaseAudioMediaPlayer()");
        if (audioMediaPlayer != null) {
            if (audioMediaPlayer.isPlaying()) {
                audioMediaPlayer.stop();
            }
            audioMediaPlayer.release();
            audioMediaPlayer = null;
        }
    }
}
