/*
 * Opens the media editor with its menu panel shown first and takes everything else from
 * BaseMediaActivity.
 */
package com.velsavex.corevideo;

import com.velsavex.corevideo.base.BaseMediaActivity;

public class ReverseMediaActivity extends BaseMediaActivity {

    @Override
    protected void initViews() {
        super.initViews();
        curFrag = menuFragment;
        updateFragment();
    }
}
