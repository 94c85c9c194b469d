package com.velsavex.corevideo;

import android.content.Intent;

import com.velsavex.corevideo.base.BaseMediaActivity;

public class ReverseMediaActivity extends BaseMediaActivity {

    @Override
    public void goVideoGenerator(Intent intent) {
        // A fresh intent is built (the one passed in may be null) and carries the service class.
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
