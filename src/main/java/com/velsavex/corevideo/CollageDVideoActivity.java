/*
 * Collage editor that renders through a CollageSurface, with a FragmentCollageLayout, set up with
 * true, the clip count and the template index, supplying layouts. initSurface reads layoutFrag, so
 * initFrags must run first; each layout change from the fragment goes back through updateLayout.
 */
package com.velsavex.corevideo;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corevideo.base.BaseCollageActivity;
import com.velsavex.corevideo.base.fragment.collage.FragmentCollageLayout;
import com.velsavex.corevideo.render2.CollageSurface;

public class CollageDVideoActivity extends BaseCollageActivity {

    @Override
    protected void initFrags() {
        super.initFrags();
        layoutFrag = new FragmentCollageLayout();
        layoutFrag.init(true, mPaths.length, mTemplateIndex);
        layoutFrag.setListener(this::updateLayout);
    }

    @Override
    protected void initSurface() {
        mSurfaceView = new CollageSurface(this, this, logInfo);
        ((CollageSurface) mSurfaceView).setLayout(layoutFrag.getLayout());
        super.initSurface();
    }

    @Override
    public void updateLayout(int templateIndex, CollageLayout layout) {
        ((CollageSurface) mSurfaceView).setLayout(layout);
        ((CollageSurface) mSurfaceView).setDrawOnDemand(false);
        ((CollageSurface) mSurfaceView).invalidateLayout();
        super.updateLayout(templateIndex, layout);
    }
}
