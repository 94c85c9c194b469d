package com.velsavex.corevideo;

import com.velsavex.corevideo.base.BaseMediaActivity;

/**
 * All behaviour comes from BaseMediaActivity; only the menu panel is set here.
 */
public class Video2AudioActivity extends BaseMediaActivity {

    @Override
    protected void initViews() {
        super.initViews();
        curFrag = menuFragment;
        updateFragment();
    }
}
