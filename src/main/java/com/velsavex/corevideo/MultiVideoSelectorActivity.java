package com.velsavex.corevideo;

import com.velsavex.corephoto.MultiPhotoSelectorActivity;
import com.velsavex.corephoto.view.multiphotoselector.MultiPhotoSelectorFragment;
import com.velsavex.corevideo.view.multiphotoselector.MultiVideoSelectorFragment;

/**
 * The picker of corephoto.MultiPhotoSelectorActivity over the MediaStore videos (picks have
 * mediaType 1).
 */
public class MultiVideoSelectorActivity extends MultiPhotoSelectorActivity {

    @Override
    protected MultiPhotoSelectorFragment createFragment() {
        return new MultiVideoSelectorFragment();
    }
}
