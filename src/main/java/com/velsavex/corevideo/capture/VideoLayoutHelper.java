/*
 * Camera video helper variant that sends capture button taps through handleClick and, after the
 * base layout step, hides the video progress layout and gives the bottom area a 5 dp top margin.
 */
package com.velsavex.corevideo.capture;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.velsavex.corephoto.base.BaseCameraActivity;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.capture.base.CameraVideoHelper;
import com.xcsz.module.base.BaseApp;

public class VideoLayoutHelper extends CameraVideoHelper {

    public VideoLayoutHelper(BaseCameraActivity activity) {
        super(activity);
    }

    @Override
    protected void initHelper() {
        super.initHelper();
        captureButton.setOnClickListener(v -> handleClick(v.getId()));
    }

    @Override
    protected void adjustLayout() {
        // Runs after the base adjustment, so these changes sit on top of the base layout.
        super.adjustLayout();
        rootView.findViewById(R.id.video_progress_layout).setVisibility(View.GONE);
        FrameLayout sl = rootView.findViewById(R.id.bottom_rl);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sl.getLayoutParams();
        lp.topMargin = (int)BaseApp.dpToPixel(activity, 5);
        sl.setLayoutParams(lp);
    }
}
