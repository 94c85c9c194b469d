/*
 * Adds a speed panel to the base media screen: initViews creates it and opens on the menu panel,
 * onBtnClick switches to it on the speed button, and goVideoGenerator copies its speed value into
 * the intent it passes to the base class.
 */
package com.velsavex.corevideo;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.base.BaseMediaActivity;
import com.velsavex.corevideo.base.fragment.base.FragmentSpeed;

public class SpeedMediaActivity extends BaseMediaActivity {

    private FragmentSpeed speedFragment;

    @Override
    public void goVideoGenerator(Intent intent) {
        Class<?> activity = getActivityClass(VIDEO_GENERATOR);
        Class<?> activityService = getActivityClass(VIDEO_SERVICE);

        Intent internalIntent = new Intent(this, activity);
        internalIntent.putExtra("INTENT_SERVICE_CLASS", activityService);
        // speedFragment is only set in initViews, so this throws NullPointerException if a
        // generator request comes before initViews has run.
        internalIntent.putExtra("INTENT_VIDEO_SPEED", speedFragment.getSpeed());
        super.goVideoGenerator(internalIntent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        speedFragment = new FragmentSpeed();
        curFrag = menuFragment;
        updateFragment();
    }

    @Override
    public void onBtnClick(View v) {
        if (v.getId() == R.id.btn_editor_speed && curFrag != speedFragment && !speedFragment.isAdded()) {
            curFrag = speedFragment;
            updateFragment();
        }
        super.onBtnClick(v);
    }
}
