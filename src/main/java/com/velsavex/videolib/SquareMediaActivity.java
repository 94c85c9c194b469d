/*
 * Routes the inherited square screen's ids: 101 gives VideoGenerator, 102 gives
 * MediaSquareService, and any other id gives null.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.service.media.MediaSquareService;

public class SquareMediaActivity extends com.velsavex.corevideo.SquareMediaActivity {
    @Override
    protected Class<?> getActivityClass(int id) {
        switch (id) {
            case 101:
                return VideoGenerator.class;
            case 102:
                return MediaSquareService.class;
        }
        return null;
    }
}
