/*
 * Editing screen on the base media activity that uses a VideoOverlayView as its surface. initFrags
 * builds four panels (layout, background, adjust, filter), and each panel's listener forwards
 * straight to the view. onBtnClick switches between the panels. The background is applied again
 * once the surface is created. goVideoGenerator packs the background, the layout index and a
 * parcelable copy of every overlay into the generator intent.
 */
package com.velsavex.corevideo;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corevideo.base.BaseMediaActivity;
import com.velsavex.corevideo.base.fragment.square.FragmentSquareAdjust;
import com.velsavex.corevideo.base.fragment.square.FragmentSquareBg;
import com.velsavex.corevideo.base.fragment.square.FragmentSquareFilter;
import com.velsavex.corevideo.base.fragment.square.FragmentSquareLayout;
import com.velsavex.corevideo.model.item.OverlayItem;
import com.velsavex.corevideo.render2.VideoOverlayView;

import java.util.ArrayList;
import java.util.List;

public class SquareMediaActivity extends BaseMediaActivity {
    private FragmentSquareBg bgFragment;
    private Fragment adjustFragment, layoutFragment;

    @Override
    protected void initFrags() {
        super.initFrags();
        layoutFragment = new FragmentSquareLayout();
        ((FragmentSquareLayout) layoutFragment).setListener((index, layout) -> ((VideoOverlayView) mSurfaceView).setLayout(layout));
        bgFragment = new FragmentSquareBg();
        bgFragment.setListener((bgType, bgValue) -> updateBg(bgType, bgValue));
        adjustFragment = new FragmentSquareAdjust();
        ((FragmentSquareAdjust) adjustFragment).setListener(new FragmentSquareAdjust.AdjustListener() {
            @Override
            public void rotate(int index) {
                mSurfaceView.rotateFrame(index);
            }

            @Override
            public void flipY(int index) {
                mSurfaceView.flipFrameVertical(index);
            }

            @Override
            public void flipX(int index) {
                mSurfaceView.flipFrameHorizontal(index);
            }

            @Override
            public void changeSize(int index) {
                mSurfaceView.changeFrameSize(index);
            }
        });
        // Assigned after super.initFrags, so this filter panel is the one kept even if the base
        // class also set filterFrag.
        filterFrag = new FragmentSquareFilter();
        ((FragmentSquareFilter) filterFrag).setListener((index, filterId, effect) -> ((VideoOverlayView) mSurfaceView).applyOperation(index, filterId, effect));
    }

    @Override
    public void goVideoGenerator(Intent intent) {
        Class<?> activity = getActivityClass(VIDEO_GENERATOR);
        Class<?> activityService = getActivityClass(VIDEO_SERVICE);

        Intent internalIntent = new Intent(this, activity);
        internalIntent.putExtra("INTENT_SERVICE_CLASS", activityService);

        // The same getBgValue result goes under both the colour key and the blur-level key, so a
        // value of 5 reaches the generator as both colour 5 and blur level 5.
        int type = bgFragment.getBgType();
        int value = bgFragment.getBgValue();

        internalIntent.putExtra("INTENT_VIDEO_BG_TYPE", type);
        internalIntent.putExtra("INTENT_VIDEO_BG_COLOR", value);
        internalIntent.putExtra("INTENT_BLUR_LEVEL", value);
        internalIntent.putExtra("INTENT_LAYOUT_INDEX", ((FragmentSquareLayout) layoutFragment).getCurIndex());

        // Overlays are wrapped in OverlayItem so they can travel as a parcelable list; with no
        // overlays, an empty list is still attached.
        List<BaseOverlay> list = ((VideoOverlayView) mSurfaceView).getVideoOverlays();
        ArrayList<OverlayItem> resultList = new ArrayList<>();
        for (BaseOverlay baseOverlay : list) {
            resultList.add(new OverlayItem(baseOverlay));
        }
        internalIntent.putParcelableArrayListExtra("INTENT_VIDEO_OVERLAYS", resultList);

        super.goVideoGenerator(internalIntent);
    }

    @Override
    protected void initSurface() {
        // Assigned before super.initSurface so that mSurfaceView already holds the
        // VideoOverlayView that every cast in this class relies on.
        mSurfaceView = new VideoOverlayView(this, this, logInfo);
        super.initSurface();
    }

    @Override
    protected void initViews() {
        super.initViews();
        curFrag = menuFragment;
        updateFragment();
    }

    @Override
    public void onBtnClick(View v) {
        int resId = v.getId();
        // Each branch switches only when the panel is not already current, so a repeated tap skips
        // updateFragment; super.onBtnClick still runs for every click.
        if (resId == R.id.btn_editor_bg && curFrag != bgFragment) {
            curFrag = bgFragment;
            updateFragment();
        } else if (resId == R.id.btn_editor_adjust && curFrag != adjustFragment) {
            curFrag = adjustFragment;
            updateFragment();
        } else if (resId == R.id.btn_editor_layout && curFrag != layoutFragment) {
            curFrag = layoutFragment;
            updateFragment();
        }
        super.onBtnClick(v);
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
        // Applies the fragment's current background once the surface's layers exist (after the
        // preview texture went to onSurfaceReady).
        updateBg(bgFragment.getBgType(), bgFragment.getBgValue());
    }

    /**
     * Shared by the background listener and onSurfaceCreated: it pushes the background type and
     * value to the view, then requestUpdate asks for a redraw so the change shows.
     */
    private void updateBg(int bgType, int bgValue) {
        ((VideoOverlayView) mSurfaceView).setTransition(bgType, bgValue);
        requestUpdate();
    }

    public int getDrawMode() {
        return ((VideoOverlayView) mSurfaceView).getDrawMode();
    }

    public int getLayoutCount() {
        // Returns 0 before initSurface has created the view, while getDrawMode has no such guard.
        return mSurfaceView == null ? 0 : ((VideoOverlayView) mSurfaceView).getLayoutCount();
    }


}
