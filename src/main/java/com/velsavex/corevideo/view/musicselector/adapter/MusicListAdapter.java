/*
 * Binds a shared list of MusicItem objects to rows that show a title and a use button, and
 * remembers one selected track. The owner reads and sets the selection from its click handler and
 * then calls notifyDataSetChanged, after which only the selected row shows its use button. The row
 * and the use button both send clicks to the one listener given in the constructor, and each
 * carries its MusicItem as its tag so the listener can tell which track was tapped.
 */
package com.velsavex.corevideo.view.musicselector.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.view.musicselector.model.MusicItem;

import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {

    private View.OnClickListener onClickListener;

    private List<MusicItem> trackModels;

    private Typeface typeface;

    /**
     * Null means no selection. Comparison uses equals, so a different object equal to a listed
     * item also counts as selected.
     */
    private MusicItem selectedTrackModel;

    /**
     * The typeface is applied in onCreateViewHolder, so it affects only rows created after it is
     * set.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setSelectedTrackModel(MusicItem selectedTrackModel) {
        this.selectedTrackModel = selectedTrackModel;
    }

    public MusicListAdapter(View.OnClickListener onClickListener, List<MusicItem> trackModels) {
        this.onClickListener = onClickListener;
        this.trackModels = trackModels;
    }

    @Override
    public int getItemCount() {
        return trackModels.size();
    }

    public MusicItem getSelectedTrackModel() {
        return selectedTrackModel;
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        final MusicItem trackModel = trackModels.get(position);
        if (trackModel != null) {

            // Only the selected row's use button is shown and tagged; INVISIBLE keeps the row the
            // same size.
            if (trackModel.equals(selectedTrackModel)) {
                holder.useButton.setTag(trackModel);
                holder.useButton.setVisibility(View.VISIBLE);
            } else
                holder.useButton.setVisibility(View.INVISIBLE);

            holder.itemView.setTag(trackModel);

            // When the artist field has a value, the title reads as the name followed by that
            // value in parentheses, for example "Rain (Band)"; the device list stores a formatted
            // duration in this field.
            if (trackModel.artist != null) {
                holder.titleView.setText(trackModel.name + " (" + trackModel.artist + ")");
            } else
                holder.titleView.setText(trackModel.name);

            // Listeners are set on every bind because holders are reused across positions.
            holder.itemView.setOnClickListener(onClickListener);
            holder.useButton.setOnClickListener(onClickListener);
        }
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
        // Every row gets a 10-pixel margin on all sides; the cast relies on inflating with the
        // parent, which gives the view RecyclerView layout params.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        params.setMargins(10, 10, 10, 10);
        view.setLayoutParams(params);
        final MusicViewHolder holder = new MusicViewHolder(view);

        if (typeface != null)
            holder.titleView.setTypeface(typeface);

        return holder;
    }

    static class MusicViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        Button useButton;


        MusicViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.item_music_tv);
            this.useButton = view.findViewById(R.id.item_music_use);
        }
    }
}
