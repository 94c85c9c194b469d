/*
 * Tracks which transitions are picked in a grid of ops, with entry 0 highlighted whenever nothing
 * is picked. onOpClick edits the selection and redraws the grid, markSelected highlights entries
 * from it, and populateOps fills ops from the hosting SlideshowMediaActivity.
 */
package com.velsavex.corevideo.base.fragment.slideshow;

import android.widget.ImageView;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corevideo.SlideshowMediaActivity;
import com.velsavex.corevideo.base.fragment.base.FragmentGrid;
import com.velsavex.corevideo.transition.RandomTransition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FragmentTransition extends FragmentGrid {
    private List<CollageLayout> selectedTrans = new CopyOnWriteArrayList<>();

    public List<CollageLayout> getSelectedTrans() {
        return selectedTrans;
    }

    @Override
    protected void markSelected(int position, ImageView imageView) {
        // && binds before ||, so this reads (position 0 and empty selection) or the entry is
        // selected.
        if (position == 0 && selectedTrans.size() == 0 || selectedTrans.contains(ops.get(position))) {
            imageView.setBackground(borderDrawable);
        } else {
            imageView.setBackground(null);
        }
    }

    @Override
    protected void onOpClick(int position) {
        CollageLayout selectedTransition = ops.get(position);
        // Picking a RandomTransition empties the selection, which in turn highlights entry 0.
        if (selectedTransition instanceof RandomTransition) {
            selectedTrans.clear();
        } else {
            // Drops entry 0 if present, then toggles the clicked entry; unselecting the last one
            // empties the list and entry 0 shows as selected again.
            selectedTrans.remove(ops.get(0));
            if (selectedTrans.contains(selectedTransition)) {
                selectedTrans.remove(selectedTransition) ;
            } else {
                selectedTrans.add(selectedTransition) ;
            }
        }

        gridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void populateOps() {
        // The cast requires the host to be a SlideshowMediaActivity.
        ops = ((SlideshowMediaActivity)getActivity()).getTransitions();
    }
}
