/*
 * Shows a RecyclerView that works in two modes, an album list or the photo grid of one album,
 * switched by the shared index field: -1 means albums, and any other value picks the album whose
 * images are listed. getItemCount, getItemViewType and onBindViewHolder all read that index, so a
 * caller that changes it through setIndex must call notifyDataSetChanged itself, while backToHome
 * does this on its own. Each bound row stores its AlbumModel or ImageModel as the view tag, so the
 * single click listener can tell what was tapped. Typeface and cell size are applied when holders
 * are created, and selection state is applied on every bind.
 */
package com.velsavex.corephoto.view.multiphotoselector.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.imageloader.cache.ImageLoader;
import com.velsavex.corephoto.view.multiphotoselector.model.AlbumModel;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;

import java.util.List;

public class PhotoSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The view type depends only on the mode, so every row in one list has the same type.
     */
    protected static final int VIEW_TYPE_ALBUM = 0;
    protected static final int VIEW_TYPE_ITEM = 1;
    private Typeface typeface;
    protected Drawable selectedPhotoDrawable;
    protected Context context;
    protected List<AlbumModel> albumModels;
    /**
     * Edge length in pixels of one grid cell, also used for the square album thumbnail.
     */
    protected int itemSize;
    /**
     * Current album position, or -1 for the album list.
     */
    protected int index;
    /**
     * Value that index returns to in backToHome; setHomeIndex changes it from its initial -1.
     */
    private int homeIndex;
    private boolean onePhotoMode;
    protected ImageLoader myImageLoader;
    protected View.OnClickListener onImageClickListener;

    public PhotoSelectorAdapter(ImageLoader myImageLoader, Context context, View.OnClickListener onImageClickListener, List<AlbumModel> albumModels, int itemSize, boolean onePhotoMode) {
        this.context = context;
        this.myImageLoader = myImageLoader;
        this.onImageClickListener = onImageClickListener;
        this.albumModels = albumModels;
        this.itemSize = itemSize;
        this.onePhotoMode = onePhotoMode;
        homeIndex = -1;
        index = homeIndex;
    }

    /**
     * Returns false when it had to move back to the home index, meaning the back action was used
     * up, and true when the adapter was already at home.
     */
    public boolean backToHome() {
        if (index != homeIndex) {
            index = homeIndex;
            notifyDataSetChanged();
            return false;
        }
        return true;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int getItemCount() {
        // In photo mode an index past the end of the list yields 0 rows instead of an exception;
        // for example, index 5 with 3 albums shows an empty grid.
        return index == -1 ? albumModels.size() : (index < albumModels.size() ? albumModels.get(index).getCount() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The check uses -1 rather than homeIndex, so a home index of 2 shows album 2's photos,
        // not the album list.
        return this.index == -1 ? VIEW_TYPE_ALBUM : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            if (holder instanceof AlbumViewHolder) {
                AlbumModel albumModel = albumModels.get(position);
                AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
                albumHolder.selectorNameTv.setText(albumModel.albumName);
                albumHolder.selectorCountTv.setText(String.valueOf(albumModel.getCount()));
                if (myImageLoader != null) {
                    // The album thumbnail is the album's first image, so an album with no images
                    // must not reach this line while a loader is set; the image id string is the
                    // loader key.
                    myImageLoader.display(String.valueOf(albumModel.getImage(0).imageId), new Object[]{0, albumModel.getImage(0)}, albumHolder.selectorIv);
                }
                // The click listener reads this tag to learn which album was chosen.
                holder.itemView.setTag(albumModel);
            } else if (holder instanceof PhotoViewHolder) {
                // position counts images inside the album picked by index.
                ImageModel imageModel = albumModels.get(this.index).getImage(position);
                if (onePhotoMode) {
                    if (((PhotoViewHolder) holder).zoomIv != null) {
                        ((PhotoViewHolder) holder).zoomIv.setVisibility(View.GONE);
                    }
                }
                // selectedCount can exceed 1 when multiple selection is on; in that mode the
                // number is shown, for example 2 when the photo was picked twice.
                if (imageModel.selectedCount > 0) {
                    if (onePhotoMode) {
                        ((PhotoViewHolder) holder).countTv.setVisibility(View.GONE);
                        ((PhotoViewHolder) holder).checkIv.setVisibility(View.VISIBLE);
                    } else {
                        ((PhotoViewHolder) holder).checkIv.setVisibility(View.GONE);
                        ((PhotoViewHolder) holder).countTv.setVisibility(View.VISIBLE);
                        ((PhotoViewHolder) holder).countTv.setText(String.valueOf(imageModel.selectedCount));
                    }
                    holder.itemView.setBackground(selectedPhotoDrawable);
                } else {
                    ((PhotoViewHolder) holder).checkIv.setVisibility(View.GONE);
                    ((PhotoViewHolder) holder).countTv.setVisibility(View.GONE);
                    // Holders are recycled, so every visual that the selected branch sets has to
                    // be reset here, or an unselected photo would keep an old badge or background.
                    holder.itemView.setBackground(null);
                }
                if (myImageLoader != null) {
                    myImageLoader.display(String.valueOf(imageModel.imageId), new Object[]{0, imageModel}, ((PhotoViewHolder) holder).selectorIv);
                }
                // Both the row and the zoom icon carry the model, so the shared listener gets the
                // same data from either view.
                holder.itemView.setTag(imageModel);
                ((PhotoViewHolder) holder).zoomIv.setTag(imageModel);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder = null;
        if (type == VIEW_TYPE_ALBUM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selector_album, parent, false);
            AlbumViewHolder albumHolder = new AlbumViewHolder(itemView, onImageClickListener);
            holder = albumHolder;
            // The cast needs the thumbnail's parent in item_selector_album to be a LinearLayout,
            // or it throws ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) albumHolder.selectorIv.getLayoutParams();
            layoutParams.width = layoutParams.height = itemSize;
            albumHolder.selectorIv.setLayoutParams(layoutParams);
            // The typeface is read only when holders are created, so setTypeface must be called
            // before the list is first laid out.
            if (typeface != null) {
                albumHolder.selectorNameTv.setTypeface(typeface);
                albumHolder.selectorCountTv.setTypeface(typeface);
            }
        } else if (type == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selector_photo, parent, false);

            // The cast relies on inflating with the RecyclerView as parent, which produces
            // RecyclerView.LayoutParams.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.setMargins(5, 5, 5, 5);
            // Subtracting the two 5-pixel margins keeps the whole cell at itemSize; for example,
            // itemSize 200 gives a 190x190 view plus 5+5, which is 200.
            params.width = itemSize - 10;
            params.height = itemSize - 10;
            itemView.setLayoutParams(params);
            PhotoViewHolder photoHolder = new PhotoViewHolder(itemView, onImageClickListener);
            holder = photoHolder;
            // The count badge is 30% of the cell, truncated; itemSize 200 gives 60, and 205 gives
            // 61.
            photoHolder.countTv.setWidth((int) (itemSize * 0.3));
            photoHolder.countTv.setHeight((int) (itemSize * 0.3));
        }
        return holder;
    }

    public void setHomeIndex(int homeIndex) {
        this.homeIndex = homeIndex;
        // Resetting index here means the next refresh starts at the new home view.
        index = homeIndex;
    }

    public void setIndex(int index) {
        // Does not notify the adapter; the caller must refresh it after changing the mode.
        this.index = index;
    }

    public void setSelectedPhotoDrawable(Drawable selectedPhotoDrawable) {
        this.selectedPhotoDrawable = selectedPhotoDrawable;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView selectorIv;
        public TextView selectorNameTv;
        public TextView selectorCountTv;

        AlbumViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            selectorIv = itemView.findViewById(R.id.item_selector_iv);
            selectorNameTv = itemView.findViewById(R.id.item_selector_name_tv);
            selectorCountTv = itemView.findViewById(R.id.item_selector_count_tv);
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * zoomIv and checkIv stay null when the inflated layout lacks those views.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView selectorIv;
        public TextView countTv;
        public ImageView zoomIv;
        public ImageView checkIv;

        protected PhotoViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            selectorIv = itemView.findViewById(R.id.item_selector_iv);
            countTv = itemView.findViewById(R.id.item_count_tv);
            if (itemView.findViewById(R.id.item_zoom_iv) != null) {
                zoomIv = itemView.findViewById(R.id.item_zoom_iv);
                zoomIv.setOnClickListener(listener);
            }
            if (itemView.findViewById(R.id.item_check_iv) != null) {
                checkIv = itemView.findViewById(R.id.item_check_iv);
            }
            // The same listener handles taps on the whole cell and on the zoom icon.
            itemView.setOnClickListener(listener);
        }
    }
}
