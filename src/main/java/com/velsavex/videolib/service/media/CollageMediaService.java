package com.velsavex.videolib.service.media;

import com.velsavex.corevideo.collage.CollageVideoService;
import com.velsavex.videolib.VideoGenerator;

/**
 * Export service of the video collage editors (id 102 of CollageDVideoActivity and
 * CollageSVideoActivity).
 */
public class CollageMediaService extends CollageVideoService {

    @Override
    protected Class<?> getActivityClass(int id) {
        // 101 is the screen the service's notifications open; any other id gives null.
        if (id == 101) {
            return VideoGenerator.class;
        }
        return null;
    }
}
