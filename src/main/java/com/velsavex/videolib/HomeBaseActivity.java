/*
 * Provides the home screen's fragment and the id-to-class table the inherited home base uses to
 * open each feature screen. getActivityClass only forwards to a static method, so the same table
 * can be read without an instance. HomeActivity extends this class, adds its own id, and falls
 * back here for the rest.
 */
package com.velsavex.videolib;

import androidx.fragment.app.Fragment;

import com.velsavex.videolib.base.BaseCaptureActivity;
import com.velsavex.videolib.view.HomeFragment;

public class HomeBaseActivity extends com.velsavex.corevideo.HomeBaseActivity {

    @Override
    protected Fragment createHomeFragment() {
        // Returns a new HomeFragment on every call; nothing is cached here.
        return new HomeFragment();
    }

    @Override
    protected Class<?> getActivityClass(int id) {
        return getActivityClassStatic(id);
    }

    /**
     * Ids mix inherited named constants with literals: 102 to 109 open the photo editors and
     * camera, and 301 to 304 open the selector, splash, template and settings screens. Any id not
     * matched returns null. A constant equal to one of these literals stops compilation as a
     * duplicate case label, so new ids must avoid every value already used.
     */
    public static Class<?> getActivityClassStatic(int id) {
        switch (id) {
            case VIDEO_MODE_COLLAGE:
                return CollageSVideoActivity.class;
            case 301:
                return MultiPhotoSelectorActivity.class;
            case VIDEO_MODE_CAMERA:
                return BaseCaptureActivity.class;
            case MODE_MULTI_VIDEO_SELECTOR:
                return MultiVideoSelectorActivity.class;
            case MODE_MULTI_PHOTO_VIDEO_SELECTOR:
                return MultiPhotoVideoSelectorActivity.class;
            case MODE_VIDEO_TEMPLATE:
                return CollageTemplateActivity.class;
            case 302:
                return SplashScreen.class;
            case MODE_VIDEO_LIST:
                return GalleryActivity.class;
            case 102:
                return ShapeEditorActivity.class;
            case 103:
                return SquareEditorActivity.class;
            case 104:
                return PipEditorActivity.class;
            case 105:
                return TiltEditorActivity.class;
            case 106:
                return FiltersEditorActivity.class;
            case 107:
                return PhotoCropActivity.class;
            case 108:
                return CoverEditorActivity.class;
            case 109:
                return FiltersCameraActivity.class;
            case 303:
                return TemplateActivity.class;
            case 304:
                return EditorAndCameraSettingsActivity.class;
            case VIDEO_MODE_SQUARE:
                return SquareMediaActivity.class;
            case VIDEO_MODE_REVERSE:
                return ReverseMediaActivity.class;
            case VIDEO_MODE_SPEED:
                return SpeedMediaActivity.class;
            case VIDEO_MODE_COMPRESS:
                return CompressMediaActivity.class;
            case VIDEO_MODE_VIDEO2AUDIO:
                return Video2AudioActivity.class;
        }
        return null;
    }
}
