package com.velsavex.videolib.service.media;

import com.velsavex.corevideo.render.ExportService;
import com.velsavex.videolib.VideoGenerator;

/**
 * Export service of Video2AudioActivity (id 102). For now it runs the plain clip export; writing
 * the clip's audio track alone is still to be done.
 */
public class MediaAudioService extends ExportService {

    @Override
    protected Class<?> getActivityClass(int id) {
        // 101 is the screen the service's notifications open; any other id gives null.
        if (id == 101) {
            return VideoGenerator.class;
        }
        return null;
    }
}
