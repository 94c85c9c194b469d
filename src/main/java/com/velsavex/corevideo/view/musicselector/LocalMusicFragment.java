/*
 * Lists music files found on the device by querying the MediaStore audio table and builds one
 * MusicItem per returned row.
 */
package com.velsavex.corevideo.view.musicselector;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velsavex.corevideo.storage.VideoHelper;
import com.velsavex.corevideo.view.musicselector.model.MusicItem;

public class LocalMusicFragment extends BaseMusicFragment {

    @Override
    protected void loadMusic() {
        super.loadMusic();

        final ContentResolver cr = getActivity().getContentResolver();

        // Only rows that the MediaStore flags as music are returned.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,};

        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, null);

        // A null cursor leaves the list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {

                MusicItem trackModel = new MusicItem();

                // Columns are read by index, so their order must match the columns array: id,
                // title, file path, artist, duration.
                String id = cursor.getString(0);
                trackModel.name = cursor.getString(1);
                trackModel.path = cursor.getString(2);
                String artist = cursor.getString(3);
                long timeLong = cursor.getLong(4);
                // The formatted duration, not the artist, goes into the artist field, so
                // MusicListAdapter shows it in parentheses after the title.
                trackModel.artist = VideoHelper.formatDuration(timeLong);

                trackModels.add(trackModel);
            }
            cursor.close();
        }

    }
}
