/*
 * Lists file entries and draws each existing file whose name ends in .mp4 as a thumbnail cell,
 * handing all other items to BaseFileAdapter. Video cells keep a ThumbHolder as their tag so that
 * recycled views can be reused without inflating them again.
 */
package com.velsavex.corevideo.view.videofile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.velsavex.corephoto.util.ThumbnailLoader;
import com.velsavex.corephoto.view.adapter.BaseFileAdapter;
import com.velsavex.corevideo.R;

import java.io.File;
import java.util.List;

public class VideoFileAdapter extends BaseFileAdapter {
    public VideoFileAdapter(Activity context, List<Object> items) {
        super(context, items);
    }

    private View bindVideoItem(View convertView, ViewGroup parent, File itemFile) {
        View view;
        ThumbHolder holder;

        // A recycled view is reused only if its tag is a ThumbHolder; views built by the base
        // adapter are inflated fresh.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof  ThumbHolder) {
            view = convertView;
            holder = (ThumbHolder) view.getTag();
        } else {
            view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_video, parent, false);
            holder = new ThumbHolder();
            holder.photoView = view.findViewById(R.id.photo_iv);
            view.setTag(holder);
        }

        // When itemHeight is 0 or the view has no layout params yet, the height is not applied and
        // no thumbnail is loaded, so the cell is returned without an image.
        if (itemHeight != 0 && view.getLayoutParams() != null) {
            android.widget.AbsListView.LayoutParams params = (android.widget.AbsListView.LayoutParams) view.getLayoutParams();
            if (params != null && params.height != itemHeight) {
                params.height = itemHeight;
                view.setLayoutParams(params);
            }
            // The thumbnail is decoded at the base adapter's width and height into the holder's
            // ImageView.
            ThumbnailLoader.loadThumbnail(context.getApplication(), itemFile.getAbsolutePath(), holder.photoView, width, height);
        }
        return view;
    }

    private boolean isVideoFile(File file) {
        // The extension check is case-sensitive, so a file named clip.MP4 is not treated as a
        // video here.
        return file.exists() && file.getName().endsWith(".mp4");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof File) {
            File itemFile = (File) item;
            if (isVideoFile(itemFile)) {
                return bindVideoItem(convertView, parent, itemFile);
            }
        }
        // Non-File items, missing files and files with other extensions all fall through to the
        // base adapter.
        return super.getView(position, convertView, parent);
    }

    static class ThumbHolder {
        ImageView photoView;
    }
}
