/*
 * Builds a two-tab pager whose first page picks videos and whose second page picks photos, with
 * tab titles taken from string resources. Both fragments are created once in the constructor and
 * share a single arguments Bundle carrying the action string and a single selection listener.
 * getItem returns those same two instances each time it is asked rather than creating new ones.
 */
package com.velsavex.corevideo.view.multiphotoselector;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velsavex.corephoto.view.multiphotoselector.MultiPhotoSelectorFragment;
import com.velsavex.corevideo.R;

public class FixedTabsPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private MultiPhotoSelectorFragment photoFrag;
    private MultiVideoSelectorFragment videoFrag;

    public FixedTabsPagerAdapter(Context context, @NonNull FragmentManager fm, String action, MultiPhotoSelectorFragment.OnSelectListener listener) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is moved to the resumed
        // state, and the other page stays at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;

        // The same Bundle instance is handed to both fragments, so both read the same EXTRA_ACTION
        // value.
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_ACTION", action);

        photoFrag = new MultiPhotoSelectorFragment();
        photoFrag.setListener(listener);
        photoFrag.setArguments(bundle);

        videoFrag = new MultiVideoSelectorFragment();
        videoFrag.setListener(listener);
        videoFrag.setArguments(bundle);
    }

    @Override
    public int getCount() {
        // The count of 2 must match the two cases in getItem and getPageTitle.
        return 2;
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        // Position 0 is the video tab and position 1 is the photo tab; getPageTitle must use the
        // same order.
        switch (position) {
            case 0:
                return videoFrag;
            case 1:
                return photoFrag;
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.video);
            case 1:
                return context.getString(R.string.part_photo);
            default:
                // Positions outside 0 and 1 get an empty title.
                return "";
        }
    }
}
