/*
 * Routes the inherited reverse screen's ids: 101 gives VideoGenerator, 102 gives
 * MediaReverseService, and any other id gives null.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.service.media.MediaReverseService;

public class ReverseMediaActivity extends com.velsavex.corevideo.ReverseMediaActivity {
    @Override
    protected Class<?> getActivityClass(int id) {
        switch (id) {
            case 101:
                return VideoGenerator.class;
            case 102:
                return MediaReverseService.class;
        }
        return null;
    }
}
