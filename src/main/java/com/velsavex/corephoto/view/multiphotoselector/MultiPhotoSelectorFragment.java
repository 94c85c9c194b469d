/*
 * Queries MediaStore images through a CursorLoader, groups the rows into AlbumModels by bucket id
 * and shows them through one PhotoSelectorAdapter in a RecyclerView grid. The calls run in order:
 * onCreateView builds the view and clears the adapter, onViewCreated starts the loader, and
 * onLoadFinished fills albumModels and then calls onDataReady. albumModels is the same list the
 * adapter is given, so filling it and calling notifyDataSetChanged updates the grid. Every grid
 * click goes to onItemClick, which chooses what to do from the view's tag and id.
 */
package com.velsavex.corephoto.view.multiphotoselector;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.imageloader.cache.ImageLoader;
import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corephoto.view.multiphotoselector.adapter.PhotoSelectorAdapter;
import com.velsavex.corephoto.view.multiphotoselector.model.AlbumModel;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.xcsz.module.base.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The MediaStore photos as albums, then the grid of one album. A tap on an album opens it; a tap on
 * a photo resolves its path and hands it to the listener; a tap on its zoom icon shows it.
 * Argument "EXTRA_ACTION": with "ACTION_PICK" the grid marks a pick with a check, else with a count.
 * Argument "EXTRA_PREVIEW_ACTIVITY": the screen a photo's zoom icon opens (else a dialog shows it).
 */
public class MultiPhotoSelectorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "MultiPhotoSelectorFragment";
    /**
     * Made again in each onCreateView and handed to the adapter.
     */
    protected ImageLoader myCacheImageLoader;
    protected View.OnClickListener onImageClickListener;
    /**
     * Filled only while empty, so a later cursor delivery does not rebuild the albums; it only
     * leads to a redraw.
     */
    protected List<AlbumModel> albumModels = new ArrayList<>();
    private OnSelectListener listener;
    private RecyclerView recyclerView;
    private PhotoSelectorAdapter adapter;

    /**
     * Receives each tapped photo or video, its path set. The host counts it (selectedCount) or
     * refuses it; the grid is redrawn after the call.
     */
    public interface OnSelectListener {
        void onSelect(ImageModel imageModel);
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    protected int getSpanCount() {
        return 4;
    }

    /**
     * A fragment the system makes again (e.g. after a rotation) was never given a listener; the
     * host activity is it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (listener == null) {
            // The cast throws ClassCastException when no listener was set before attach and the
            // host does not implement OnSelectListener.
            listener = (OnSelectListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myCacheImageLoader = new ImageLoader(getActivity());
        onImageClickListener = this::onItemClick;
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getSpanCount()));
        // Cleared so that onDataReady creates an adapter and attaches it to this new RecyclerView;
        // an adapter kept from an earlier view would only be notified and never set on this one.
        adapter = null;
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // initLoader reuses an existing loader with id 0, so a re-created view can receive the
        // cursor already loaded.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only the row id and bucket columns are read; a photo's path is looked up later, when it
        // is tapped or previewed.
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        // Newest first, so each album receives its images newest first, since they are added in
        // cursor order.
        String order = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, order);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Logger.log(TAG, "onLoadFinished()");
        if (albumModels.size() == 0) {
            if (data != null && data.moveToFirst()) {
                int albumNameIndex = data.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int albumIdIndex = data.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                int idIndex = data.getColumnIndex(MediaStore.Images.Media._ID);
                do {
                    int albumId = data.getInt(albumIdIndex);
                    // A linear search per row, so the work grows with rows times albums.
                    AlbumModel albumModel = findAlbumModelById(albumModels, albumId);
                    if (albumModel == null) {
                        albumModel = new AlbumModel();
                        albumModel.albumId = albumId;
                        albumModel.albumName = data.getString(albumNameIndex);
                        albumModels.add(albumModel);
                    }
                    ImageModel imageModel = new ImageModel();
                    imageModel.albumId = albumId;
                    imageModel.imageId = data.getLong(idIndex);
                    albumModel.addImage(imageModel);
                } while (data.moveToNext());
            }
            // Uses AlbumModel's own compareTo, after all rows are added.
            Collections.sort(albumModels);
        }
        // Called on every delivery, including those that skip the rebuild above.
        onDataReady();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    protected AlbumModel findAlbumModelById(List<AlbumModel> albumModels, int albumId) {
        for (AlbumModel albumModel : albumModels) {
            if (albumModel.albumId == albumId) {
                return albumModel;
            }
        }
        return null;
    }

    protected void onDataReady() {
        if (adapter == null) {
            // For example, a 1080 px wide screen with 4 columns gives 270 px cells.
            adapter = createPhotoSelectorAdapter(getResources().getDisplayMetrics().widthPixels / getSpanCount());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    protected PhotoSelectorAdapter createPhotoSelectorAdapter(int itemSize) {
        // The fragment must have arguments; when "EXTRA_ACTION" is absent, the grid uses count
        // mode.
        boolean onePhotoMode = "ACTION_PICK".equals(getArguments().getString("EXTRA_ACTION"));
        return new PhotoSelectorAdapter(myCacheImageLoader, getActivity(), onImageClickListener, albumModels, itemSize, onePhotoMode);
    }

    /**
     * Builds the row Uri from the MediaStore _ID stored when the albums were built.
     */
    protected Uri getUriFromId(ImageModel model) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, model.imageId);
    }

    protected void showPreview(ImageModel imageModel) {
        String path = AssetUtils.getPathFromUri(getActivity(), getUriFromId(imageModel));
        // The argument holds a Class object; it is null when no preview screen was given.
        Class<?> previewClass = (Class<?>) getArguments().getSerializable("EXTRA_PREVIEW_ACTIVITY");
        if (previewClass != null) {
            // The path is passed as a one-element array under "INTENT_PATHS".
            startActivity(new Intent(getActivity(), previewClass).putExtra("INTENT_PATHS", new String[]{path}));
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageView imageView = new ImageView(getActivity());
        // Decoded with the screen width and height as the target size.
        imageView.setImageBitmap(BitmapUtils.decodeBitmap(path, dm.widthPixels, dm.heightPixels));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        dialog.show();
    }

    /**
     * Back from an album to the album list; false when the list is already shown.
     */
    public boolean backToAlbums() {
        // Returns false before the first load, when there is no adapter yet.
        return adapter != null && !adapter.backToHome();
    }

    private void onItemClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof AlbumModel) {
            // The position of the tapped album in albumModels, the list the adapter shares.
            adapter.setIndex(albumModels.indexOf(tag));
            adapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.item_zoom_iv) {
            showPreview((ImageModel) tag);
        } else {
            ImageModel imageModel = (ImageModel) tag;
            // The path is filled just before the listener call, so the listener receives it set.
            imageModel.path = AssetUtils.getPathFromUri(getActivity(), getUriFromId(imageModel));
            listener.onSelect(imageModel);
            // Redraws the grid so the new check or count shows.
            adapter.notifyDataSetChanged();
        }
    }
}
