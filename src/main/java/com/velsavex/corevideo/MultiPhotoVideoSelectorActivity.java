package com.velsavex.corevideo;


import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velsavex.corephoto.MultiPhotoSelectorActivity;
import com.velsavex.corephoto.view.multiphotoselector.MultiPhotoSelectorFragment;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.storage.PhotoToVideoUtils;
import com.velsavex.corevideo.view.multiphotoselector.FixedTabsPagerAdapter;

import java.util.ArrayList;

/**
 * The picker of corephoto.MultiPhotoSelectorActivity with two tabs, videos and photos, sharing one
 * selection. For "ACTION_MULTIPLE_PICK_FOR_VIDEO" the picked photos are first turned into clips.
 */
public class MultiPhotoVideoSelectorActivity extends MultiPhotoSelectorActivity {
    private ViewPager viewPager;
    private FixedTabsPagerAdapter pagerAdapter;

    @Override
    protected void showContent() {
        getLayoutInflater().inflate(R.layout.view_selector_pager, findViewById(R.id.selector_fl));
        viewPager = findViewById(R.id.selector_vp);
        pagerAdapter = new FixedTabsPagerAdapter(this, getSupportFragmentManager(), action, this);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * The shown tab is the one resumed fragment (after a re-creation the pager shows the restored
     * fragments, not the adapter's own).
     */
    @Override
    protected MultiPhotoSelectorFragment getCurrentFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                return (MultiPhotoSelectorFragment) fragment;
            }
        }
        return null;
    }

    @Override
    protected void onPicked(ArrayList<ImageModel> picks) {
        if ("ACTION_MULTIPLE_PICK_FOR_VIDEO".equals(action)) {
            // The video editors open videos only; the conversion runs off the UI thread.
            findViewById(R.id.selector_done_btn).setEnabled(false);
            PhotoToVideoUtils.convertAll(this, picks, () -> runOnUiThread(() -> super.onPicked(picks)));
        } else {
            super.onPicked(picks);
        }
    }
}
