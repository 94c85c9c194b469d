/*
 * Resolves the numeric ids that the inherited corevideo collage video screen asks for into classes
 * of this package. 101 and 102 give VideoGenerator and CollageMediaService, and 201 to 207 give
 * the selectors, capture, splash and acapella screens. Any other id returns null. The table is
 * identical to CollageDVideoActivity's, so keep the two in step if both should route alike.
 */
package com.velsavex.videolib;

import com.velsavex.videolib.service.media.CollageMediaService;
import com.velsavex.videolib.base.BaseCaptureActivity;

public class CollageSVideoActivity extends com.velsavex.corevideo.CollageSVideoActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        switch (id) {
            case 101:
                return VideoGenerator.class;
            case 102:
                return CollageMediaService.class;
            case 201:
                return MultiPhotoSelectorActivity.class;
            case 202:
                return MultiVideoSelectorActivity.class;
            case 203:
                return MultiPhotoVideoSelectorActivity.class;
            case 204:
                return MusicSelectorActivity.class;
            case 205:
                return BaseCaptureActivity.class;
            case 206:
                return SplashScreen.class;
            case 207:
                return AcapellaActivity.class;
        }
        return null;
    }
}
