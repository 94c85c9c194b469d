package com.velsavex.videolib;

public class CollageTemplateActivity extends com.velsavex.corevideo.CollageTemplateActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        // 101 (grid layouts) opens the D editor, 102 (curve layouts) the S editor; other ids give
        // null.
        switch (id) {
            case MODE_VIDEOD_COLLAGE:
                return CollageDVideoActivity.class;
            case MODE_VIDEOS_COLLAGE:
                return CollageSVideoActivity.class;
        }
        return null;
    }
}
