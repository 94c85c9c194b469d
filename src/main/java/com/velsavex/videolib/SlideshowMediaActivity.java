/*
 * Routes the inherited slideshow screen's ids: 101 gives VideoGenerator, 102 gives
 * SlideshowMediaService, 201 gives the multi-photo selector and 204 gives the music selector. Any
 * other id, including the collage-only 202, 203 and 205 to 207, gives null.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.service.media.SlideshowMediaService;

public class SlideshowMediaActivity extends com.velsavex.corevideo.SlideshowMediaActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        switch (id) {
            case 101:
                return VideoGenerator.class;
            case 102:
                return SlideshowMediaService.class;
            case 201:
                return MultiPhotoSelectorActivity.class;
            case 204:
                return MusicSelectorActivity.class;
        }
        return null;
    }
}
