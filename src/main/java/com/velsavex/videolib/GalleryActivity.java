/*
 * Routes the inherited gallery's ids to the player, the multi-photo selector and PhotoActivity.
 * MODE_VIDEO_PLAYER must not equal 401 or 402, since duplicate case labels stop compilation.
 */
package com.velsavex.videolib;

public class GalleryActivity extends com.velsavex.corevideo.GalleryActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        // Only MODE_VIDEO_PLAYER, 401 and 402 resolve; any other id gives null.
        switch (id){
            case MODE_VIDEO_PLAYER:
                return VideoPlayerActivity.class;
            case 401:
                return MultiPhotoSelectorActivity.class;
            case 402:
                return PhotoActivity.class;
        }
        return null;
    }
}
