/*
 * Supplies the two tabs of the music selector pager: position 0 is the featured tracks fragment
 * and position 1 is the device music fragment, each titled from a string resource. Both fragments
 * are created once in the constructor, and every getItem call returns those same instances.
 */
package com.velsavex.corevideo.view.musicselector.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.view.musicselector.FeaturedMusicFragment;
import com.velsavex.corevideo.view.musicselector.LocalMusicFragment;

public class FixedTabsPagerAdapter extends FragmentPagerAdapter {


    private Context context;

    private FeaturedMusicFragment featuredMusicFrag;
    private LocalMusicFragment localMusicFrag;


    public FixedTabsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;

        featuredMusicFrag = new FeaturedMusicFragment();
        localMusicFrag = new LocalMusicFragment();

    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return featuredMusicFrag;
            case 1:
                return localMusicFrag;
        }
        // Positions other than 0 and 1 return null; getCount keeps the pager from asking for them.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.music_featured);
            case 1:
                return context.getString(R.string.music_my);
        }
        // Any position outside the two tabs gets an empty title.
        return "";
    }

}
