/*
 * Shows a grid of face sticker images from one asset folder and lets the user pick one for a
 * single slot of a shared selection array. Each item is an ImageView whose tag holds its position.
 * Binding loads the image and highlights the item when its path equals selectedPaths[index]. A
 * click writes the tapped path into that same slot and repaints the attached items. The array is
 * the caller's own object, so the choice reaches the caller without a callback.
 */
package com.velsavex.corevideo.base.fragment.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corephoto.imageloader.cache.ImageLoader;
import com.velsavex.corevideo.R;
import com.xcsz.module.base.BaseApp;

public class FaceStickerAdapter extends RecyclerView.Adapter<FaceStickerAdapter.ViewHolder> {

    private Activity activity;
    private String folderName;
    /**
     * Held by reference, not copied, so writes in the click listener land in the caller's array;
     * only slot index is read or written.
     */
    private String[] selectedPaths;
    private String[] faceStickers;
    private int itemSize;
    private int itemPadding;
    private int index;
    private Bitmap placeHolder;
    private int stickerInSampleSize;

    public FaceStickerAdapter(Activity activity, String folderName, String[] faceStickers, String[] paths, int selectedIndex, int screenWidth) {
        this.faceStickers = faceStickers;
        this.activity = activity;
        this.folderName = folderName;
        this.selectedPaths = paths;
        this.index = selectedIndex;
        placeHolder = BitmapFactory.decodeResource(activity.getResources(),R.drawable.default_empty_photo);
        // Item side is 0.8 of a third of the screen width and padding 0.05 of a third, e.g. 1080
        // px gives 288 and 18.
        itemSize = (int) (0.8 * screenWidth / 3);
        itemPadding = (int) (0.05 * screenWidth / 3);
        // Picks 4 instead of 2 when BaseApp.isTrimMem reports true; the value is passed to every
        // ImageLoader.load call.
        stickerInSampleSize = BaseApp.isTrimMem(activity)?4:2;
    }

    @Override
    public int getItemCount() {
        return faceStickers.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Built exactly as in the click listener so the equals check can match.
        String path = "stickers/"+folderName+"/"+faceStickers[position];

        if(selectedPaths[index].equals(path)){
            viewHolder.itemView.setBackgroundColor(0xa0ffffff);
        }else{
            viewHolder.itemView.setBackgroundResource(R.drawable.btn_clickable_bg);
        }

        ImageLoader.load(activity, path, viewHolder.iv, placeHolder, stickerInSampleSize);
        // The click listener reads this tag to know which sticker was tapped.
        viewHolder.iv.setTag(position);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ImageView iv = new ImageView(viewGroup.getContext());

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = lp.height = itemSize;
        lp.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
        iv.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        iv.setLayoutParams(lp);
        return new ViewHolder(iv, onStickerItemClickListener);
    }

    private View.OnClickListener onStickerItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            selectedPaths[index] = "stickers/"+folderName + "/"+ faceStickers[pos];
            if (v.getParent() != null) {
                // Only attached children are reset; recycled views get the right background again
                // on rebind through the path check.
                for (int k = 0; k < ((ViewGroup) v.getParent()).getChildCount(); k++) {
                    ((ViewGroup) v.getParent()).getChildAt(k).setBackgroundResource(R.drawable.btn_clickable_bg);
                }
            }
            v.setBackgroundColor(0xa0ffffff);

        }
    };

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv;

        public ViewHolder(View view, View.OnClickListener listener) {
            super(view);
            this.iv = (ImageView) view;
            view.setOnClickListener(listener);
        }
    }

}
