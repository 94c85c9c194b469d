package com.velsavex.corevideo;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.curve.CurveLayout;
import com.velsavex.corevideo.base.BaseCollageActivity;
import com.velsavex.corevideo.base.fragment.collage.FragmentCollageLayout;
import com.velsavex.corevideo.render2.CollageVideoSurface;

/**
 * Collage editor that renders through a CollageVideoSurface and accepts only curve layouts, since
 * every layout from the fragment is cast to CurveLayout. The layout is pushed to the surface with
 * true when the surface changes and with false when the user picks a new template.
 */
public class CollageSVideoActivity extends BaseCollageActivity {

    @Override
    protected int getLayoutIndex() {
        // Encodes clip count and template together; for example, 3 clips with template 4 gives
        // 304.
        return 100 * mPaths.length + mTemplateIndex;
    }

    @Override
    protected void initFrags() {
        super.initFrags();
        layoutFrag = new FragmentCollageLayout();
        layoutFrag.init(false, mPaths.length, mTemplateIndex);
        layoutFrag.setListener(this::updateLayout);
    }

    @Override
    protected void initSurface() {
        mSurfaceView = new CollageVideoSurface(this, this, logInfo);
        super.initSurface();
    }

    @Override
    public void onSurfaceChanged(boolean isInit) {
        CurveLayout layout = (CurveLayout) layoutFrag.getLayout();
        ((CollageVideoSurface) mSurfaceView).setLayout(layout, true);
        super.onSurfaceChanged(isInit);
    }

    @Override
    public void updateLayout(int templateIndex, CollageLayout layout) {
        CurveLayout curveLayout = (CurveLayout) layout;
        // Stored so that getLayoutIndex reflects the newly chosen template.
        mTemplateIndex = templateIndex;
        ((CollageVideoSurface) mSurfaceView).setLayout(curveLayout, false);
        super.updateLayout(templateIndex, curveLayout);
    }
}
