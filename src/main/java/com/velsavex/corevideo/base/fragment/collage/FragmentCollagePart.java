/*
 * Drives the editing panel of one collage part. updateFrag stores the part, its place in the
 * host's overlay list and the part count, and onCreateView or a refresh shows them. Button clicks
 * go to the host activity, while volume and repeat changes go to the PartListener together with
 * the part's index. index is read when each click happens, so a later updateFrag or swap retargets
 * every button without rebinding. The swap list is rebuilt on each open and is hidden again by a
 * refresh, a pick or Back.
 */
package com.velsavex.corevideo.base.fragment.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.BaseCollageActivity;
import com.velsavex.corevideo.base.submenu.SubMenuFragment;
import com.velsavex.corevideo.overlay.MediaItem;

import java.util.List;

/**
 * Panel for the selected collage part: replace it by a video, photo or recording, trim it, swap
 * it with another part, and set its volume and repeat. The swap targets are a submenu that Back
 * closes first. The host must be a BaseCollageActivity.
 */
public class FragmentCollagePart extends SubMenuFragment {

    /**
     * Receives a part's settings by its place in the overlay list; volume arrives as 0..1, the
     * slider value divided by 100.
     */
    public interface PartListener {
        void onVolumeChange(int index, float volume);

        void onRepeatChange(int index, boolean isRepeat);
    }

    /**
     * Null until setListener runs; volume and repeat changes made before then are not sent
     * anywhere.
     */
    private PartListener listener;
    private MediaItem item;
    /**
     * Place of item in the overlay list, or -1 if updateFrag got an item that is not in that list;
     * it is also the source of a swap.
     */
    private int index;
    private int numOfParts;
    /**
     * Non-null only between onCreateView and onDestroyView; updateFrag uses it to tell whether a
     * view exists to refresh.
     */
    private View contentView;

    public void setListener(PartListener listener) {
        this.listener = listener;
    }

    /**
     * Points the panel at item, whose index is its place in overlays. A panel already on screen
     * (isNotAdded false) is refreshed at once; otherwise onCreateView shows the item.
     */
    public static void updateFrag(FragmentCollagePart frag, MediaItem item, List<BaseOverlay> overlays, boolean isNotAdded) {
        frag.item = item;
        frag.index = overlays.indexOf(item);
        frag.numOfParts = overlays.size();
        // Before the view exists only the fields change, and onCreateView calls updateUI itself.
        if (!isNotAdded && frag.contentView != null) {
            frag.updateUI();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.frag_collage_part, container, false);
        BaseCollageActivity host = (BaseCollageActivity) getActivity();
        contentView.findViewById(R.id.part_video_btn).setOnClickListener(v -> host.pickVideo());
        contentView.findViewById(R.id.part_photo_btn).setOnClickListener(v -> host.pickPhoto());
        // Record and trim pass the part's place, read at click time, so they follow an index
        // changed by a swap.
        contentView.findViewById(R.id.part_record_btn).setOnClickListener(v -> host.pickRecord(index));
        contentView.findViewById(R.id.part_trim_btn).setOnClickListener(v -> host.showVideoTrimFrag(index));
        contentView.findViewById(R.id.part_swap_btn).setOnClickListener(v -> showSwapTargets());
        SeekBar volumeSb = contentView.findViewById(R.id.part_volume_sb);
        volumeSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips the setProgress call in updateUI, so showing a part does not send
                // its stored volume back as a change.
                if (fromUser && listener != null) {
                    // Maps slider 0..100 to 0..1: progress 75 sends 0.75.
                    listener.onVolumeChange(index, progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        CheckBox repeatCb = contentView.findViewById(R.id.part_repeat_cb);
        // A click listener, unlike a checked-change listener, does not fire when updateUI calls
        // setChecked.
        repeatCb.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRepeatChange(index, repeatCb.isChecked());
            }
        });
        updateUI();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that updateFrag and onBackPressed stop using a destroyed view.
        contentView = null;
    }

    @Override
    public boolean onBackPressed() {
        // With no view, or with the swap list hidden, Back is left to the host.
        View swapLl = contentView == null ? null : contentView.findViewById(R.id.part_swap_ll);
        if (swapLl != null && swapLl.getVisibility() == View.VISIBLE) {
            swapLl.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void updateUI() {
        // Nothing to show until updateFrag has set an item.
        if (item == null) {
            return;
        }
        // A swap list left open for the previous part is closed on refresh.
        contentView.findViewById(R.id.part_swap_ll).setVisibility(View.GONE);
        // Trim, volume and repeat apply only to video parts; a photo part hides all three.
        int videoVisibility = item.isVideo() ? View.VISIBLE : View.GONE;
        contentView.findViewById(R.id.part_trim_btn).setVisibility(videoVisibility);
        contentView.findViewById(R.id.part_volume_sb).setVisibility(videoVisibility);
        contentView.findViewById(R.id.part_repeat_cb).setVisibility(videoVisibility);
        ((SeekBar) contentView.findViewById(R.id.part_volume_sb)).setProgress((int) (item.getVolume() * 100));
        ((CheckBox) contentView.findViewById(R.id.part_repeat_cb)).setChecked(item.isEnabled());
    }

    private void showSwapTargets() {
        LinearLayout swapLl = contentView.findViewById(R.id.part_swap_ll);
        // Rebuilt on each open, since the part count and the selected index may have changed since
        // the last one.
        swapLl.removeAllViews();
        for (int i = 0; i < numOfParts; i++) {
            // The part itself is not a target: with 4 parts and index 1 the buttons read 1, 3 and
            // 4 for targets 0, 2 and 3.
            if (i == index) {
                continue;
            }
            // Copied to a final local so that each button's lambda keeps its own target.
            final int target = i;
            Button btn = new Button(getActivity());
            btn.setText(getString(R.string.part_number, i + 1));
            btn.setOnClickListener(v -> {
                swapLl.setVisibility(View.GONE);
                ((BaseCollageActivity) getActivity()).swapOverlays(index, target);
                // The selected item now sits at the target place.
                index = target;
            });
            swapLl.addView(btn);
        }
        swapLl.setVisibility(View.VISIBLE);
    }
}
