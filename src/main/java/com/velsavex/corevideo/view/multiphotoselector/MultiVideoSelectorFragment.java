/*
 * Reuses the photo selector fragment's loader, grid and preview hooks, but points them at
 * MediaStore videos. onCreateLoader queries every external video, newest first, and onLoadFinished
 * groups the rows into AlbumModels by bucket before calling onDataReady.
 * createPhotoSelectorAdapter swaps in VideoSelectorAdapter, which shares the same albumModels
 * list. Each video's duration is stored in ImageModel.height, and the adapter reads it back to
 * label the cell. showPreview plays the tapped video in a full-screen dialog.
 */
package com.velsavex.corevideo.view.multiphotoselector;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.view.multiphotoselector.MultiPhotoSelectorFragment;
import com.velsavex.corephoto.view.multiphotoselector.adapter.PhotoSelectorAdapter;
import com.velsavex.corephoto.view.multiphotoselector.model.AlbumModel;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.xcsz.module.base.log.Logger;

import java.util.Collections;

public class MultiVideoSelectorFragment extends MultiPhotoSelectorFragment {
    private final static String TAG = "MultiVideoSelectorFragment";

    @Override
    protected int getSpanCount() {
        // The video grid is laid out three cells wide.
        return 3;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Only the id, bucket id, bucket name and duration are fetched, and onLoadFinished looks
        // each one up by these same column names.
        String col[] = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION};
        // The Images constant gives the shared date_modified column name, so rows come back sorted
        // by modification time with the newest first.
        String order = MediaStore.Images.ImageColumns.DATE_MODIFIED +" DESC";

        // Every video is listed; onLoadFinished groups the rows into albums by bucket id.
        String where = null;

        // A null selection with null arguments returns every row of the video table.
        return new CursorLoader(getActivity(), videoUri, col, where, null, order);
    }

    @Override
    protected PhotoSelectorAdapter createPhotoSelectorAdapter(int itemSize) {
        // The adapter gets the same albumModels list that onLoadFinished fills, so albums added
        // there show up once the adapter is notified.
        return new VideoSelectorAdapter(myCacheImageLoader, getActivity(), onImageClickListener, albumModels, itemSize);
    }

    @Override
    protected Uri getUriFromId(ImageModel model) {
        // create uri for video
        return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(model.imageId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.log(TAG, "onLoadFinished()");
        // Rows are only grouped when the list is empty, so a second cursor delivery does not add
        // duplicate albums; onDataReady still runs either way.
        if (albumModels != null && albumModels.size() == 0) {
            // An empty or null cursor adds no albums, and the sort then runs on an empty list.
            if (data != null && data.moveToFirst()) {
                int albumNameIndex = data.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
                int albumIdIndex = data.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID);
                int idIndex = data.getColumnIndex(MediaStore.Video.Media._ID);
                int durationIndex = data.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);

                do{
                    int albumId = data.getInt(albumIdIndex);

                    // The first row seen for a bucket creates its album using that row's display
                    // name, and later rows with the same bucket id are added to that album.
                    AlbumModel albumModel = findAlbumModelById(albumModels, albumId);
                    if(albumModel == null){
                        albumModel = new AlbumModel();
                        albumModel.albumId = albumId;
                        albumModel.albumName = data.getString(albumNameIndex);
                        albumModels.add(albumModel);
                    }

                    ImageModel imageModel = new ImageModel();
                    imageModel.albumId = albumId;
                    imageModel.imageId = data.getLong(idIndex);
                    imageModel.mediaType = 1;
                    // The duration column goes into height, which VideoSelectorAdapter passes to
                    // VideoHelper.formatDuration.
                    imageModel.height = data.getInt(durationIndex);

                    // Each album gets its first image here, right after it is created, so
                    // getImage(0) in the adapter always finds an item.
                    albumModel.addImage(imageModel);

                } while (data.moveToNext());
            }
            // The sort uses AlbumModel's own natural ordering.
            Collections.sort(albumModels);
        }

        onDataReady();
    }

    @Override
    protected void showPreview(ImageModel imageModel) {
        final Uri paramUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(imageModel.imageId));
        // The content URI is resolved to a file path; if that path is null, the dialog still opens
        // but no video is started.
        final String path = AssetUtils.getPathFromUri(getActivity(), paramUri);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_play_video);
        dialog.show();

        // The dialog window's current attributes are copied into a MATCH_PARENT layout params
        // object, which is then set back on the window after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setAttributes(lp);

        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        VideoView videoView = dialog.findViewById(R.id.play_vv);
        if (videoView != null && path != null) {
            // A playback error closes the dialog, and returning false passes the error on to
            // VideoView's own default handling.
            videoView.setOnErrorListener((mp, what, extra) -> { dialog.dismiss(); return false; });
            videoView.setVideoURI(Uri.parse(path));
            videoView.start();
        }
    }
}
