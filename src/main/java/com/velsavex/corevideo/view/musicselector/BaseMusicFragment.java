/*
 * Shows a list of music tracks in a RecyclerView and turns taps into playback and selection calls
 * on the hosting MusicSelectorActivity. Subclasses fill trackModels by overriding loadMusic, which
 * runs in onCreate so the list exists before onCreateView hands it to MusicListAdapter. A tap on a
 * row toggles the adapter's selected track and starts or stops playback, and a tap on that row's
 * use button passes the track to the activity. The fragment is the adapter's click listener, and
 * each clicked view carries its MusicItem as its tag.
 */
package com.velsavex.corevideo.view.musicselector;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corevideo.MusicSelectorActivity;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.view.musicselector.adapter.MusicListAdapter;
import com.velsavex.corevideo.view.musicselector.model.MusicItem;
import com.xcsz.module.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class BaseMusicFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BaseMusicFragment";

    public static final String MUSIC_PATTERN = "music/";
    public static final String MUSIC_PATH = "music";

    /**
     * Filled by loadMusic and shared by reference with the adapter, so items added here appear in
     * the list; set to null in onDestroy.
     */
    protected List<MusicItem> trackModels;
    private MusicListAdapter mRecyclerViewAdapter;


    /**
     * The base version only creates an empty list; subclasses call super first and then add items
     * to it.
     */
    protected void loadMusic() {
        trackModels = new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
        // Views without a MusicItem tag are ignored; the adapter tags the use button only on the
        // selected row.
        if (v != null && v.getTag() != null) {
            final int id = v.getId();

            final MusicItem trackModel = (MusicItem) v.getTag();

            if (id == R.id.item_music_ll) {
                final MusicItem curr = mRecyclerViewAdapter.getSelectedTrackModel();
                // Tapping the already selected row clears the selection and stops playback, while
                // tapping any other row selects and plays it. The host activity must be a
                // MusicSelectorActivity or the cast fails.
                if (curr != null && curr.equals(trackModel)) {
                    mRecyclerViewAdapter.setSelectedTrackModel(null);
                    ((MusicSelectorActivity) getActivity()).stopMusic();
                } else {
                    mRecyclerViewAdapter.setSelectedTrackModel(trackModel);
                    ((MusicSelectorActivity) getActivity()).playMusic(trackModel);
                }
                // A full rebind is needed so the use button moves from the old selected row to the
                // new one.
                mRecyclerViewAdapter.notifyDataSetChanged();
            } else if (id == R.id.item_music_use) {
                ((MusicSelectorActivity) getActivity()).onMusicSelected(trackModel);
            }

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMusic();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_music_list, null);

        final RecyclerView recyclerView = rootView.findViewById(R.id.music_list_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewAdapter = new MusicListAdapter(this, trackModels);
        recyclerView.setAdapter(mRecyclerViewAdapter);

        // The font is read from the app assets each time the view is created, and the adapter
        // applies it to rows as it creates them.
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NoticiaText-Regular.ttf");
        mRecyclerViewAdapter.setTypeface(tf);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        trackModels = null;
        super.onDestroy();
    }
}
