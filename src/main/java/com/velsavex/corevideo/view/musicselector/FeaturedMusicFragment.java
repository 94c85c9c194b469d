package com.velsavex.corevideo.view.musicselector;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.view.musicselector.model.MusicItem;

import java.io.IOException;

public class FeaturedMusicFragment extends BaseMusicFragment {

    @Override
    protected void loadMusic() {
        super.loadMusic();
        try {
            String[] musicList = getActivity().getAssets().list(MUSIC_PATH);
            // Each file name loses its last four characters, meant as the extension, and
            // underscores become spaces: "Morning_Light.mp3" gives the name "Morning Light" and
            // the path "music/Morning_Light.mp3".
            for (String fileName : musicList) {
                String name = fileName.substring(0, fileName.length() - 4);
                name = name.replace("_", " ");
                MusicItem trackModel = new MusicItem();
                trackModel.path = MUSIC_PATTERN + fileName;
                trackModel.name = name;
                trackModels.add(trackModel);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        final TextView copyrightTv = rootView.findViewById(R.id.music_copyright_tv);
        copyrightTv.setVisibility(View.VISIBLE);
        copyrightTv.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://audionautix.com/"));
            // startActivity throws when no app can handle the view intent; the exception is
            // caught, so the tap then does nothing.
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return rootView;

    }
}
