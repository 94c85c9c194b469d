package com.velsavex.photoslideshow;

import com.velsavex.videolib.HomeBaseActivity;

public class HomeActivity extends HomeBaseActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        // Only VIDEO_MODE_SLIDESHOW is added here; all other ids go to HomeBaseActivity's table.
        if (id == VIDEO_MODE_SLIDESHOW) {
            return Photo2VideoActivity.class;
        }
        return super.getActivityClass(id);
    }
}
