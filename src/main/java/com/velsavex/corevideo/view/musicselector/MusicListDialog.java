/*
 * Shows a dialog listing the audio paths passed in its arguments, lets the user preview one with
 * its own MediaPlayer, and hands the chosen path to the hosting BaseAudioActivity. onCreate builds
 * the player and the track list, onCreateDialog attaches the list to a RecyclerView inside an
 * AlertDialog, and onDestroyView stops and releases the player. Row taps toggle selection and
 * preview in the same way as BaseMusicFragment, but playback is handled here rather than by the
 * activity.
 */
package com.velsavex.corevideo.view.musicselector;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.BaseAudioActivity;
import com.velsavex.corevideo.view.musicselector.adapter.MusicListAdapter;
import com.velsavex.corevideo.view.musicselector.model.MusicItem;
import com.xcsz.module.base.ui.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicListDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument key whose value is a String array of audio paths.
     */
    public static final String BUNDLE_AUDIO_PATHS = "MusicListDialog";

    /**
     * Created in onCreate, then released and nulled in onDestroyView; playMusic and stopMusic use
     * it between those two calls.
     */
    private MediaPlayer mediaPlayer;

    private MusicListAdapter mRecyclerViewAdapter;

    private List<MusicItem> trackModels;

    /**
     * The player is stopped and reset before the new source is loaded, because MediaPlayer accepts
     * setDataSource only in its reset, idle state.
     */
    private void playMusic(MusicItem trackModel) {
        if (trackModel == null) return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            String path = trackModel.path;
            // Paths starting with "music/" name bundled assets and must be opened through an asset
            // file descriptor with its offset and length; any other path goes to the player as a
            // plain path string.
            if (path.startsWith(BaseMusicFragment.MUSIC_PATTERN)) {
                AssetFileDescriptor afd = getActivity().getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                afd.close();
            } else {

                mediaPlayer.setDataSource(path);
            }

            // prepare blocks until the source is ready; read failures surface as the IOException
            // handled below.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
            // nothing plays, so the track is not shown as playing
            mRecyclerViewAdapter.setSelectedTrackModel(null);
            ToastUtil.show(getActivity(), "The music you selected is not valid.");
        }

    }

    private void stopMusic() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }


    @Override
    public void onClick(View v) {
        if (v != null && v.getTag() != null) {
            final int id = v.getId();

            final MusicItem trackModel = (MusicItem) v.getTag();

            if (id == R.id.item_music_ll) {
                final MusicItem curr = mRecyclerViewAdapter.getSelectedTrackModel();
                // Tapping the selected row deselects it and stops the preview, while tapping any
                // other row selects it and plays it.
                if (curr != null && curr.equals(trackModel)) {
                    mRecyclerViewAdapter.setSelectedTrackModel(null);
                    stopMusic();
                } else {
                    mRecyclerViewAdapter.setSelectedTrackModel(trackModel);
                    playMusic(trackModel);
                }
                mRecyclerViewAdapter.notifyDataSetChanged();
            } else if (id == R.id.item_music_use) {
                ((BaseAudioActivity) getActivity()).onMusicAdd(trackModel.path);
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new player is created each time onCreate runs and released in onDestroyView.
        mediaPlayer = new MediaPlayer();

        // The adapter and list are built once per instance; later onCreate calls reuse them but
        // clear the list and selection before refilling.
        if (mRecyclerViewAdapter == null) {
            trackModels = new ArrayList<>();
            mRecyclerViewAdapter = new MusicListAdapter(this, trackModels);
            final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NoticiaText-Regular.ttf");
            mRecyclerViewAdapter.setTypeface(tf);
        }
        trackModels.clear();
        mRecyclerViewAdapter.setSelectedTrackModel(null);

        final Bundle bundle = getArguments();
        // Arguments must be set before the dialog is shown, or getArguments returns null here.
        // Each path becomes a track named by its 1-based position, so three paths give "Audio #1"
        // to "Audio #3".
        final String[] audioPaths = bundle.getStringArray(BUNDLE_AUDIO_PATHS);

        if (audioPaths != null) {
            for (int i = 0; i < audioPaths.length; i++) {
                MusicItem trackModel = new MusicItem();
                trackModel.name = "Audio #" + (i + 1);
                trackModel.path = audioPaths[i];
                trackModels.add(trackModel);
            }
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_music_list, null);
        final RecyclerView recyclerView = view.findViewById(R.id.music_list_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter already holds the list filled in onCreate, which runs before onCreateDialog.
        recyclerView.setAdapter(mRecyclerViewAdapter);

        builder.setView(view)
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                });
        return builder.create();
    }


    @Override
    public void onDestroyView() {
        // The null check allows a later call after the player has already been released.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroyView();
    }
}
