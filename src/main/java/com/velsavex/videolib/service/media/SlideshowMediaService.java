package com.velsavex.videolib.service.media;

import com.velsavex.corevideo.render.SlideshowRenderService;
import com.velsavex.videolib.VideoGenerator;

public class SlideshowMediaService extends SlideshowRenderService {

    @Override
    protected Class<?> getActivityClass(int id) {
        // 101 is the screen the service's notifications open; any other id gives null.
        if (id == 101) {
            return VideoGenerator.class;
        }
        return null;
    }
}
