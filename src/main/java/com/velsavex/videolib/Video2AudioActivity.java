package com.velsavex.videolib;

import com.velsavex.videolib.service.media.MediaAudioService;

public class Video2AudioActivity extends com.velsavex.corevideo.Video2AudioActivity {
    @Override
    protected Class<?> getActivityClass(int id) {
        // 102 resolves to MediaAudioService; any id other than 101 or 102 gives null.
        switch (id) {
            case 101:
                return VideoGenerator.class;
            case 102:
                return MediaAudioService.class;
        }
        return null;
    }
}
