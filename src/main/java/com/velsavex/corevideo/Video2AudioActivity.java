package com.velsavex.corevideo;

import android.content.Intent;

import com.velsavex.corevideo.base.BaseMediaActivity;

/**
 * All behaviour comes from BaseMediaActivity; only the generator intent and the menu panel are
 * set here.
 */
public class Video2AudioActivity extends BaseMediaActivity {

    @Override
    public void goVideoGenerator(Intent intent) {
        // The passed-in intent may be null; a fresh one carries the service class.
        Intent internalIntent = new Intent(this, getActivityClass(101));
        internalIntent.putExtra("INTENT_SERVICE_CLASS", getActivityClass(102));
        super.goVideoGenerator(internalIntent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        curFrag = menuFragment;
        updateFragment();
    }
}
