/*
 * Routes the inherited speed screen's ids: 101 gives VideoGenerator, 102 gives MediaSpeedService,
 * and any other id gives null.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.service.media.MediaSpeedService;

public class SpeedMediaActivity extends com.velsavex.corevideo.SpeedMediaActivity {
    @Override
    protected Class<?> getActivityClass(int id) {
        switch (id) {
            case 101:
                return VideoGenerator.class;
            case 102:
                return MediaSpeedService.class;
        }
        return null;
    }
}
