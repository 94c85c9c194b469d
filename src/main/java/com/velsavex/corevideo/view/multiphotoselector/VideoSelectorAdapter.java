/*
 * Adapts the photo selector grid to videos. Album cells (view type 0) are created by the base
 * adapter and filled here with the album name, item count and first thumbnail. Video cells (view
 * type 1) use their own layout with an extra duration label. When a cell is bound, the current
 * album is chosen through the base class's index field, the selection badge and background are set
 * or cleared, and the bound model is stored as the cell's tag.
 */
package com.velsavex.corevideo.view.multiphotoselector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corephoto.imageloader.cache.ImageLoader;
import com.velsavex.corephoto.view.multiphotoselector.adapter.PhotoSelectorAdapter;
import com.velsavex.corephoto.view.multiphotoselector.model.AlbumModel;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.storage.VideoHelper;

import java.util.List;

public class VideoSelectorAdapter extends PhotoSelectorAdapter {
    VideoSelectorAdapter(ImageLoader myImageLoader, Context context, View.OnClickListener onImageClickListener, List<AlbumModel> albumModels, int itemSize) {
        super(myImageLoader, context, onImageClickListener, albumModels, itemSize, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null holder is skipped and left unbound.
        if (holder == null) {
            return;
        }

        Object data = null;
        if (holder instanceof AlbumViewHolder) {
            // For album cells, the position is an index into albumModels itself.
            AlbumModel albumModel = albumModels.get(position);
            data = albumModel;
            AlbumViewHolder vh = (AlbumViewHolder) holder;
            vh.selectorNameTv.setText(albumModel.albumName);
            vh.selectorCountTv.setText(String.valueOf(albumModel.getCount()));

            if (myImageLoader != null) {
                // The thumbnail uses the album's first video as its key and source.
                myImageLoader.display(String.valueOf(albumModel.getImage(0).imageId), new Object[]{1, albumModel.getImage(0)}, vh.selectorIv);
            }
        } else if (holder instanceof PhotoViewHolder) {
            // For video cells, the base class's index chooses the album being browsed, and the
            // position is an index into that album's images.
            ImageModel imageModel = albumModels.get(index).getImage(position);
            data = imageModel;

            // Both branches set the badge and background, so a recycled cell never keeps the
            // selection state of the item it showed before.
            if (imageModel.selectedCount > 0) {
                ((PhotoViewHolder) holder).countTv.setVisibility(View.VISIBLE);
                ((PhotoViewHolder) holder).countTv.setText(String.valueOf(imageModel.selectedCount));
                holder.itemView.setBackground(selectedPhotoDrawable);
            } else {
                ((PhotoViewHolder) holder).countTv.setVisibility(View.GONE);
                holder.itemView.setBackground(null);
            }

            // This cast depends on onCreateViewHolder building a VideoViewHolder for each cell of
            // type 1.
            VideoViewHolder videoViewHolder = (VideoViewHolder)holder;
            videoViewHolder.zoomIv.setVisibility(View.VISIBLE);
            // The zoom icon carries the model as its tag, so its click can tell which video was
            // chosen.
            videoViewHolder.zoomIv.setTag(data);

            // height holds the MediaStore duration in milliseconds, which formatDuration turns
            // into display text.
            videoViewHolder.durationTv.setText(VideoHelper.formatDuration(imageModel.height));

            // load image
            if (myImageLoader != null) {
                myImageLoader.display(String.valueOf(imageModel.imageId), new Object[]{1, data}, ((PhotoViewHolder) holder).selectorIv);
            }
        } else {
            // Any other holder type is left without a tag.
            return;
        }

        // This replaces whatever model a recycled view held before.
        holder.itemView.setTag(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder photoHolder = null;

        // View type 0 uses the base adapter's album cell, type 1 builds a video cell, and any
        // other type returns null.
        if (viewType == 0)
            photoHolder = super.onCreateViewHolder(parent, viewType);
        else if (viewType == 1) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selector_video, parent, false);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            // Each cell gets 5 px margins and is made square at itemSize.
            params.setMargins(5, 5, 5, 5);
            params.width = params.height = itemSize;
            rootView.setLayoutParams(params);
            photoHolder = new VideoViewHolder(rootView, onImageClickListener);

            ((VideoViewHolder) photoHolder).countTv.setWidth((int) (itemSize * 0.3));
            ((VideoViewHolder) photoHolder).countTv.setHeight((int) (itemSize * 0.3));
        }

        return photoHolder;
    }

    /**
     * Extends the photo holder with a TextView for the video's duration.
     */
    private static class VideoViewHolder extends PhotoSelectorAdapter.PhotoViewHolder {
        TextView durationTv;

        VideoViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            durationTv = itemView.findViewById(R.id.item_video_tv);
        }
    }
}
