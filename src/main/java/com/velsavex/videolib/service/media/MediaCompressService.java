package com.velsavex.videolib.service.media;

import com.velsavex.corevideo.render.QualityExportService;
import com.velsavex.videolib.VideoGenerator;

public class MediaCompressService extends QualityExportService {

    @Override
    protected Class<?> getActivityClass(int id) {
        // 101 is the screen the service's notifications open; any other id gives null.
        if (id == 101) {
            return VideoGenerator.class;
        }
        return null;
    }
}
