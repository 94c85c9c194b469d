/*
 * RecyclerView adapter that creates one collage music row per item in a track list it holds by
 * reference, so getItemCount follows whatever the owner adds or removes. Rows are inflated from
 * item_collage_music with a 10-pixel margin on each side, and onBindViewHolder leaves each row as
 * inflated.
 */
package com.velsavex.corevideo.view.musicselector.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.view.musicselector.model.MusicItem;

import java.util.List;

public class CollageMusicAdapter extends RecyclerView.Adapter<CollageMusicAdapter.CollageViewHolder> {

    private View.OnClickListener onClickListener;

    private List<MusicItem> trackModels;

    public CollageMusicAdapter(View.OnClickListener onClickListener, List<MusicItem> trackModels) {
        this.onClickListener = onClickListener;
        this.trackModels = trackModels;
    }

    @Override
    public int getItemCount() {
        return trackModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CollageViewHolder holder, int position) {

    }

    @NonNull
    @Override
    public CollageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collage_music, parent, false);
        // The cast relies on inflating with the parent and attachToRoot false, which gives the
        // view RecyclerView layout params; setMargins takes pixels.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        params.setMargins(10, 10, 10, 10);
        view.setLayoutParams(params);
        return new CollageViewHolder(view);
    }


    static class CollageViewHolder extends RecyclerView.ViewHolder {

        CollageViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
