/*
 * Template picker that opens a video collage editor for the chosen layout. Curve templates, which
 * may be locked until a rewarded ad is watched, open the MODE_VIDEOS_COLLAGE screen, and other
 * templates open the MODE_VIDEOD_COLLAGE screen. The editor gets its part count, template index
 * and a new .mp4 path in the video cache, and is started for a result so this screen can close
 * when the editor asks. The reward ad object is created in initAdv and then follows the pause,
 * resume and destroy lifecycle.
 */
package com.velsavex.corevideo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ads.core.reward.video.RewardAd;

import com.velsavex.corephoto.TemplateActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.collage.layout.template.curve.CurveLayout;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corephoto.support.PermissionChecker;
import com.velsavex.corephoto.support.collage.LayoutFactory;
import com.velsavex.corephoto.view.AppAlertDialog;
import com.velsavex.corevideo.storage.VideoHelper;

import java.io.File;
import java.util.List;

public class CollageTemplateActivity extends TemplateActivity implements RewardAd.Listener {
    /**
     * Preference key under which the time of the last reward is saved.
     */
    private static final String LAST_WATCH_TIME = "LAST_WATCH_TIME";
    protected static final int MODE_VIDEOD_COLLAGE = 101;
    protected static final int MODE_VIDEOS_COLLAGE = 102;
    protected static final int REQ_VIDEO_EDITOR = 101;

    private RewardAd myRewardAd;
    /**
     * Set to true in onCreate, so the editor is normally started for a result.
     */
    protected boolean forResult;

    private boolean isUserRewarded() {
        return true;
    }

    private void showRewardedDialog() {
        // The dialog reports the pressed button in arg1, and only the positive button starts the
        // ad.
        Message msg = Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == Dialog.BUTTON_POSITIVE) {
                    showRewardedVideo();
                }
            }
        });
        AppAlertDialog ad = new AppAlertDialog(this, R.string.reward_ad, R.string.reward_ad_msg,
                android.R.string.cancel, android.R.string.ok, msg);
        ad.show();
    }

    private void showRewardedVideo() {
        myRewardAd.show();
    }

    @Override
    public List<CollageLayout> get2DCurves() {
        if (layoutsS == null) {
            // Built once with an argument of 10 and then reused; layoutsD below is built the same
            // way.
            layoutsS = LayoutFactory.createCurves(10);
        }
        if (!isUserRewarded()) {
            // The raw cast assumes every element is a TemplateLayout; any other type throws
            // ClassCastException during the loop.
            for (TemplateLayout layout : (List<TemplateLayout>) (List) layoutsS) {
                layout.setLocked(true);
            }
        }
        return layoutsS;
    }

    @Override
    public List<CollageLayout> get2DLayouts() {
        if (layoutsD == null) {
            layoutsD = LayoutFactory.createLayouts(10);
        }
        return layoutsD;
    }

    @Override
    public void goCollageEditor(CollageLayout layout) {
        mLayout = layout;
        Class<?> cls;

        // Without the permission no editor is opened; the request is made, and the user has to
        // pick the template again.
        if (PermissionChecker.hasPermission(this)) {
            if (mLayout != null) {
                TemplateLayout layoutBase = (TemplateLayout) mLayout;
                int numOfParts = layoutBase.getNumOfParts();
                List<CollageLayout> layouts;
                if (layoutBase instanceof CurveLayout) {
                    if (isUserRewarded()) {
                        cls = getActivityClass(MODE_VIDEOS_COLLAGE);
                        layouts = layoutsS;
                    } else {
                        showRewardedDialog();
                        return;
                    }
                } else {
                    cls = getActivityClass(MODE_VIDEOD_COLLAGE);
                    layouts = layoutsD;
                }


                // The template's position among layouts of the same kind is passed on so the
                // editor can restore the same template.
                int templateIndex = findIndex(layouts, numOfParts, layoutBase);
                // The output name gets an .mp4 suffix, and the file goes in the video helper's
                // cache directory.
                String outFileName = FileNameUtil.generateName() + ".mp4";
                File outputFile = new File(VideoHelper.getCachedInstance().getCacheFile(), outFileName);
                com.xcsz.module.base.log.Logger.debug("TemplateActivity", "outputPath:" + outputFile.getAbsolutePath());
                Intent intent = new Intent(this, cls);
                intent.putExtra("INTENT_NUM_OF_PARTS", numOfParts);
                intent.putExtra("INTENT_TEMPLATE_INDEX", templateIndex);
                intent.putExtra("INTENT_OUT_PATH", outputFile.getAbsolutePath());
                // The result path lets onActivityResult close this screen when the editor reports
                // that it is done.
                if (forResult)
                    startActivityForResult(intent, REQ_VIDEO_EDITOR);
                else
                    startActivity(intent);

            }
        } else {
            PermissionChecker.requestPermission(this, false);
        }

    }


    @Override
    protected void initAdv() {
        super.initAdv();
        myRewardAd = new RewardAd(this);
        myRewardAd.setListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_VIDEO_EDITOR:
                    // Finishes only when the editor sets INTENT_DONE_TO_FINISH; a missing extra
                    // counts as false.
                    if (data != null && data.getBooleanExtra("INTENT_DONE_TO_FINISH", false)) {
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forResult = true;
    }

    @Override
    public void onDestroy() {
        // myRewardAd is created in initAdv, so initAdv must have run before this and the pause and
        // resume calls below.
        myRewardAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        myRewardAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        myRewardAd.resume(this);
        super.onResume();
    }

    @Override
    public void onRewarded() {
        // Saves the reward time, unlocks every curve template, and refreshes the curve list so the
        // lock marks disappear.
        getPreferences(Context.MODE_PRIVATE).edit().putLong(LAST_WATCH_TIME, System.currentTimeMillis()).apply();
        for (TemplateLayout layoutBase : (List<TemplateLayout>) (List) get2DCurves()) {
            layoutBase.setLocked(false);
        }
        curveAdapter.notifyDataSetChanged();
    }
}
