/*
 * Routes the inherited compress screen's ids: 101 gives VideoGenerator, 102 gives
 * MediaCompressService, and any other id gives null.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.service.media.MediaCompressService;

public class CompressMediaActivity extends com.velsavex.corevideo.CompressMediaActivity {
    @Override
    protected Class<?> getActivityClass(int id) {
        switch (id) {
            case 101:
                return VideoGenerator.class;
            case 102:
                return MediaCompressService.class;
        }
        return null;
    }
}
