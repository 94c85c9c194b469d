package com.velsavex.photoslideshow;

import com.velsavex.videolib.HomeBaseActivity;

public class HomeActivity extends HomeBaseActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        // Only 1005 is added here; all other ids go to HomeBaseActivity's table.
        if (id == 1005) {
            return Photo2VideoActivity.class;
        }
        return super.getActivityClass(id);
    }
}
