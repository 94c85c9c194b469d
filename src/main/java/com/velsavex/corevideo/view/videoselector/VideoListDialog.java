/*
 * Dialog builder that lists VideoItems as single-choice rows and records the tapped row. The
 * caller reads getSelectedIndex after the user closes the dialog. Each row shows a rounded
 * thumbnail for a video, a music icon for audio, or no icon, together with a matching label.
 */
package com.velsavex.corevideo.view.videoselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.view.videoselector.model.VideoItem;
import com.xcsz.module.base.log.Logger;

public class VideoListDialog extends AlertDialog.Builder {
    private static final String TAG = "VideoListDialog";
    /**
     * Starts at 0 to match the row checked at first, and changes on every tap, not only when the
     * dialog is confirmed.
     */
    private int selectedIndex;
    public VideoListDialog(@NonNull Context context, VideoItem[] items) {
        super(context, R.style.AppDialogTheme);
        setTitle("Please choose the video/audio to play while recording.");
        final ArrayAdapter<VideoItem> arrayAdapter = new VideoListAdapter(context);
        arrayAdapter.addAll(items);
        selectedIndex = 0;
        setSingleChoiceItems(arrayAdapter, 0, (dialog, which) -> {
            Logger.log(TAG, "which:" + which);
            selectedIndex = which;
        });
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private static class VideoListAdapter extends ArrayAdapter<VideoItem> {

        public VideoListAdapter(@NonNull Context context) {
            // This layout is a checked text row, which is why getView can cast the row view to
            // TextView.
            super(context, android.R.layout.select_dialog_singlechoice);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled row views are reused and only inflated when none is given.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }

            TextView tv = (TextView)convertView;

            VideoItem item = getItem(position);
            if (item != null) {
                // Label used when the item is neither a video nor has a music path.
                int resId = R.string.none;
                if (item.isVideo) {
                    // The thumbnail is loaded each time the row is bound, on the calling thread.
                    Bitmap bitmap = BitmapUtils.loadThumbnail(item.videoPath, 200, 200);
                    // Scales the icon to 150 px high while keeping its aspect: a 200x100 thumbnail
                    // gives a width of 300.
                    int width = (int)(1.0f * bitmap.getWidth() / bitmap.getHeight() * 150);
                    Drawable d = RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);
                    // Bounds are set explicitly because setCompoundDrawables draws at the bounds
                    // it is given.
                    d.setBounds(0, 0, width, 150);
                    tv.setCompoundDrawables(d, null, null, null);
                    tv.setCompoundDrawablePadding(10);
                    resId = R.string.video;
                } else if (item.musicPath != null) {
                    Drawable d = getContext().getResources().getDrawable(R.drawable.music);
                    d.setBounds(0, 0, 100, 100);
                    tv.setCompoundDrawablePadding(10);
                    tv.setCompoundDrawables(d, null, null, null);
                    resId = R.string.music;
                } else {
                    // Clears any icon left on a recycled row from an earlier item.
                    tv.setCompoundDrawables(null, null, null, null);
                }
                tv.setText(resId);
            }
            return convertView;
        }
    }
}
