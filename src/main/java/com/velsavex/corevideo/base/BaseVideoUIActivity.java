/*
 * Base activity for a video editor screen. It shows a preview holding a GL surface view, swaps
 * editing panels (menu, filter, ratio, overlay trim) into one container, and pushes full-screen
 * text and sticker editors onto the back stack. When a timed overlay is selected on the surface,
 * two handles track its corners: one scales and rotates it by drag, the other removes it. On done,
 * it fills an intent with the output size, the output path and the serialized overlays, and starts
 * the generator for a result. Setup runs as onCreate, then the permission check, then initParams,
 * initFrags and initViews; mSurfaceView is never assigned in this class, so it must be set before
 * initViews adds it.
 */
package com.velsavex.corevideo.base;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.fragment.FragmentEditorSticker;
import com.velsavex.corephoto.gl.view.SurfaceViewBase;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.effect.ratio.RatioEffect;
import com.velsavex.corephoto.gl.overlay.ImageOverlay;
import com.velsavex.corephoto.gl.overlay.TextOverlay;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.support.EffectsHelper;
import com.velsavex.corephoto.support.PermissionChecker;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corephoto.view.AppAlertDialog;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.fragment.base.FragmentFilter;
import com.velsavex.corevideo.base.fragment.base.FragmentGrid;
import com.velsavex.corevideo.base.fragment.base.FragmentMenu;
import com.velsavex.corevideo.base.fragment.base.FragmentRatios;
import com.velsavex.corevideo.base.fragment.textstickers.FragmentEditorText;
import com.velsavex.corevideo.base.fragment.textstickers.FragmentOverlayTrim;
import com.velsavex.corevideo.base.submenu.SubMenuFragment;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.model.item.OverlayItem;
import com.velsavex.corevideo.model.item.TimedOverlay;
import com.velsavex.corevideo.storage.VideoHelper;
import com.velsavex.corevideo.view.VideoResoDialog;
import com.velsavex.corevideo.view.progress.BaseProgressBar;
import com.xcsz.module.base.AppPrefs;
import com.xcsz.module.base.BaseApp;
import com.xcsz.module.base.log.Logger;
import ads.module.banner.view.BannerAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives editor callbacks from the surface view (view ready, surface changed, overlay select and
 * move). Several callbacks wrap their work in runOnUiThread, so they behave the same whether or
 * not they arrive on the UI thread.
 */
public class BaseVideoUIActivity extends AppCompatActivity implements EditorCallback {

    protected static final String TAG = "BaseVideoUIActivity";

    protected Toolbar toolbar;
    /**
     * rootRl holds the toolbar. videoRl holds the surface and the play, pause and replay icons,
     * and initPreview makes it square.
     */
    protected ViewGroup rootRl, videoRl;
    /**
     * The handles are never hidden through visibility; they are parked at x = -3000 so they sit
     * off screen while staying attached.
     */
    protected ImageView rotateHandler, removeHandler;

    protected TextView actionTv;
    protected BaseProgressBar playPb;
    protected ImageView playIv, replayIv;
    private ImageView pauseIv;

    /**
     * Output frame size in pixels, written by setVideoSize and always rounded up to even numbers.
     */
    protected int videoWidth, videoHeight;

    protected View toolbarView;

    protected View backBtn;

    /**
     * Horizontal gap between the screen edge and the surface, computed in onViewReady as
     * (screenWidth - surfaceWidth) / 2. For example, a 1080 px screen and a 720 px wide surface
     * give 180.
     */
    protected int handlerMarginLeft;
    /**
     * Path the next export writes to. goVideoGenerator hands the current value to the generator
     * and then replaces it with a fresh name in the same folder.
     */
    protected String outputPath;
    protected Fragment menuFragment;
    protected Fragment filterFrag, curFrag;
    private List<CollageLayout> effects;
    protected CollageLayout curEffect;

    /*** overlay part ***/
    private FragmentEditorSticker stickerEditorFrag;
    private FragmentEditorText textEditorFrag;
    private FragmentOverlayTrim overlayTrimFrag;

    /**
     * Time of the last text or sticker confirmation. onBtnClick ignores done taps that come within
     * 1500 ms of it.
     */
    private long lastFragConfirmTime;
    /**
     * True only while a timed overlay is selected; moveHandlers places the handles on the overlay
     * only when this is set.
     */
    protected boolean enableHandle;

    /**
     * Width of the rotate handle, measured after its first layout. It is used to centre both
     * handles on the overlay corners.
     */
    private int handlerSize;
    private BaseOverlay selectedOverlay;
    /**
     * Reused buffer for getLocationOnScreen, so touch moves convert raw coordinates without
     * allocating.
     */
    private int[] surfaceViewCoord = new int[2];
    /**
     * Gesture state captured on ACTION_DOWN: the overlay centre in surface coordinates, the vector
     * from that centre to the finger and its length, and the overlay's scale and rotation at that
     * moment.
     */
    private float mCenterX, mCenterY, mLastVectorX, mLastVectorY, mLastScale, mLastAngle, mLastDisc;
    /**
     * Set to true in initParams; when false, drags on the rotate handle only scale the overlay.
     */
    protected boolean enableRotate;
    /*** overlay part end***/

    private boolean isGenerated;

    /**
     * Set to true by replay after it has called reset and play; this class never reads it.
     */
    protected boolean playAfterReset;

    /**
     * Width-to-height ratio applied to the surface. It starts square (1) and is replaced by the
     * ratio fragment's choice.
     */
    private float whRatio = 1;

    private BannerAd myBannerAd;
    /**
     * Read from the launching intent and forwarded unchanged to the generator intent.
     */
    private boolean fromOtherApp;

    private VideoResoDialog videoResoDialog;

    protected static final int REQ_AUDIO_SELECT = 101;
    private static final int REQ_VIDEO_GENERATE = 102;

    protected static final int MODE_MULTI_PHOTO_SELECTOR = 201;
    protected static final int MODE_MULTI_VIDEO_SELECTOR = 202;
    protected static final int MODE_MULTI_PHOTO_VIDEO_SELECTOR = 203;
    protected static final int MODE_MUSIC_SELECTOR = 204;
    protected static final int MODE_RECORD_VIDEO = 205;
    protected static final int MODE_SPLASH_SCREEN = 206;

    protected static final int VIDEO_GENERATOR = 101;
    protected static final int VIDEO_SERVICE = 102;


    /*** util methods ***/


    private static double computeAngle(float x1, float y1, float x2, float y2) {
        // Returns the signed difference of the two vectors' polar angles in radians, without
        // normalising, so the result lies in (-2π, 2π). For example, (1,0) to (0,1) gives π/2.
        return Math.atan2(y2, x2) - Math.atan2(y1, x1);
    }

    /*** util methods end*/


    protected SurfaceViewBase mSurfaceView;


    /**
     * Both are set to the same value (the width of videoRl) in initPreview.
     */
    protected int previewWidth, previewHeight;


    /**
     * Accumulates context such as the output path and the permission state. It is created in
     * onCreate and sent along with each reported exception.
     */
    protected StringBuilder logInfo;

    /**
     * Appends the message to the shared logInfo and logs the whole string before the exception, so
     * each report also carries every earlier appended entry.
     */
    protected void reportException(Exception e) {

        logInfo.append(" Message:").append(e.getMessage());
        Crashlytics.log(logInfo.toString());
        Crashlytics.logException(e);
    }

    /**
     * Hides both handles, clears the surface selection and re-renders. It always returns false, so
     * the else-if in onBackPressed always continues past it.
     */
    protected boolean clearHandlers() {
        enableHandle = false;

        if (rotateHandler != null && removeHandler != null && mSurfaceView != null) {

            // -3000 px puts the handles far outside any screen without changing their visibility.
            rotateHandler.setX(-3000);
            removeHandler.setX(-3000);
            mSurfaceView.clearSelection();

            requestUpdate();
        }
        return false;
    }

    /**
     * Base version maps no mode to an activity and returns null; subclasses map the MODE_
     * constants to activities.
     */
    protected Class<?> getActivityClass(int mode) {
        return null;
    }

    /**
     * No-op hook, called by the sticker editor's listener with the picked URIs.
     */
    public void addSticker(String[] uris) {
    }

    /**
     * No-op hook, called by the text editor's listener with the entered text.
     */
    public void addText(String text) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful generator result carrying INTENT_DONE_TO_FINISH is handled: the flag
        // is passed on to this activity's own caller and the activity finishes, so the finish
        // travels back through the chain.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_VIDEO_GENERATE) {
                Logger.log(TAG, "onActivityResult generated doneTask");
                if (data != null && data.getBooleanExtra("INTENT_DONE_TO_FINISH", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DONE_TO_FINISH", true);

                    setResult(RESULT_OK, intent);

                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Surface width divided by height; for example, 1080x810 gives about 1.333.
     */
    private float getRatio() {
        return (1.0f * mSurfaceView.getWidth()) / mSurfaceView.getHeight();
    }


    /**
     * Wraps each sticker and text overlay in a parcelable OverlayItem. Each list extra is added
     * only when its list is non-null and non-empty, and with the base getters returning null
     * nothing is added.
     */
    private void populateItems(Intent intent) {
        List<TimedOverlayItem> stickers = getStickers();
        if (stickers != null && stickers.size() > 0) {
            ArrayList<OverlayItem> items = new ArrayList<>();
            for (BaseOverlay item : stickers) {
                items.add(new OverlayItem(item));
            }
            intent.putParcelableArrayListExtra("INTENT_STICKERS", items);
        }

        List<TimedOverlayClip> texts = getTexts();
        if (texts != null && texts.size() > 0) {
            ArrayList<OverlayItem> textItems = new ArrayList<>();
            for (BaseOverlay textClip : texts) {
                textItems.add(new OverlayItem(textClip));
            }
            intent.putParcelableArrayListExtra("INTENT_TEXTS", textItems);
        }
    }

    /**
     * The shorter side becomes 720, or 1080 when the stored resolution preference ends in "0" (the
     * default "1" gives 720). The longer side is scaled by the surface ratio. For example, ratio
     * 1.5 at 720 gives 1080x720, and ratio 0.75 at 1080 gives 1080x1440.
     */
    private void setVideoSize(Intent intent) {
        float ratio = getRatio();
        int outputReso = 720;
        if (AppPrefs.getInstance().getString("PREF_OUTPUT_VIDEO_RESO", "1").endsWith("0"))
            outputReso = 1080;


        if (ratio > 1) {
            videoHeight = outputReso;
            videoWidth = (int) (ratio * videoHeight);
        } else {
            videoWidth = outputReso;
            // A ratio of exactly 1 skips the division and yields a square frame.
            if (ratio < 1)
                videoHeight = (int) (videoWidth / ratio);
            else
                videoHeight = videoWidth;
        }

        // H.264 with 4:2:0 chroma needs even dimensions, so an odd result such as 1279 is bumped
        // to 1280.
        if (videoWidth % 2 != 0) {
            videoWidth += 1;
        }
        if (videoHeight % 2 != 0) {
            videoHeight += 1;
        }

        Logger.log(TAG, "videoWidth:" + videoWidth + " videoHeight:" + videoHeight);
        intent.putExtra("INTENT_VIDEO_WIDTH", videoWidth);
        intent.putExtra("INTENT_VIDEO_HEIGHT", videoHeight);
    }


    /**
     * Creates the dialog lazily. The isAdded check stops a second tap from showing the same dialog
     * instance twice.
     */
    private void showVideoReso() {

        if (videoResoDialog == null) videoResoDialog = new VideoResoDialog();
        if (videoResoDialog.isAdded()) return;
        FragmentManager fm = getSupportFragmentManager();
        videoResoDialog.show(fm, "2");
    }

    /**
     * The isGenerated latch allows one launch per resume; onResume clears it. The intent is filled
     * with the size, the overlays, the current output path and fromOtherApp, in that order, before
     * the path is replaced.
     */
    public void goVideoGenerator(Intent videoIntent) {
        Logger.log(TAG, " isGenerated:" + isGenerated);

        if (isGenerated) return;
        isGenerated = true;


        setVideoSize(videoIntent);

        populateItems(videoIntent);

        videoIntent.putExtra("INTENT_OUT_PATH", outputPath);

        videoIntent.putExtra("INTENT_FROM_OTHER_APP", fromOtherApp);

        // The new name is made after the old path went into the intent, so the generator writes to
        // the previous file and the next export gets a new file in the same folder.
        outputPath = new File(new File(outputPath).getParentFile(), FileNameUtil.generateName() + ".mp4").getAbsolutePath();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels the notification posted with id 123 before the generator starts.
            notificationManager.cancel(123);
        }

        startActivityForResult(videoIntent, REQ_VIDEO_GENERATE);
    }

    /**
     * Asks the surface to redraw; overlay and effect changes become visible only after this.
     */
    public void requestUpdate() {
        mSurfaceView.requestRender();
    }

    /**
     * Puts curFrag into editor_fl only if it is not already attached. commitAllowingStateLoss lets
     * this run even after state was saved. The back button is hidden only while the menu is shown.
     */
    public void updateFragment() {
        if (curFrag == null) return;
        if (!curFrag.isAdded()) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.editor_fl, curFrag);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                reportException(e);
            }
            backBtn.setVisibility((curFrag == menuFragment) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Pauses playback, then puts the full-screen text editor on the back stack, so back pops it
     * and returns to the editor.
     */
    public void showTextEditorFrag() {
        pause();
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.full_fl, textEditorFrag);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            reportException(e);
        }
    }

    public void showStickerEditorFrag() {
        // Passes the current sticker count so the editor can limit how many more may be picked.
        showStickerEditorFrag(getStickers().size());
    }

    protected void showStickerEditorFrag(int curStickerCount) {
        pause();
        Bundle bundle = stickerEditorFrag.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            stickerEditorFrag.setArguments(bundle);
        }
        // The total is capped at 10 stickers; with 3 already present the editor allows 7 more.
        bundle.putInt("MAX_STICKER_COUNT", 10 - curStickerCount);
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.full_fl, stickerEditorFrag);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            reportException(e);
        }
    }

    protected void start() {
        Logger.log(TAG, "start()");
    }

    /**
     * Playback hooks here only switch icons: play shows pause, pause shows play and replay, stop
     * shows play only, and reset hides pause. Subclasses add the real playback.
     */
    protected void play() {
        Logger.log(TAG, "play()");
        if (playIv != null) playIv.setVisibility(View.GONE);
        if (replayIv != null) replayIv.setVisibility(View.GONE);
        if (pauseIv != null) pauseIv.setVisibility(View.VISIBLE);

    }

    protected void pause() {
        Logger.log(TAG, "pause()");
        if (playIv != null) playIv.setVisibility(View.VISIBLE);
        if (replayIv != null) replayIv.setVisibility(View.VISIBLE);
        if (pauseIv != null) pauseIv.setVisibility(View.GONE);
    }

    protected void stop() {
        Logger.log(TAG, "stop()");

        if (playIv != null) playIv.setVisibility(View.VISIBLE);
        if (replayIv != null) replayIv.setVisibility(View.GONE);
        if (pauseIv != null) pauseIv.setVisibility(View.GONE);
    }

    /**
     * Rewinds through reset, restarts through play, then raises playAfterReset.
     */
    protected void replay() {
        Logger.log(TAG, "replay()");
        reset();
        play();
        playAfterReset = true;
    }

    protected void reset() {
        Logger.log(TAG, "reset()");
        if (pauseIv != null) pauseIv.setVisibility(View.GONE);
        if (playIv != null) playIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.log(TAG, "trimMemoryLevel:" + level);
    }

    @Override
    public void onImageReady(Bitmap bitmap) {
    }

    /**
     * The banner is created only on tall screens where height / width ≥ 2. For example, 1080x2160
     * (2.0) qualifies and 1080x1920 (about 1.78) does not.
     */
    private void initAd() {

        int sWidth = BaseApp.getScreenWidth(this);
        int sHeight = BaseApp.getScreenHeight(this);
        Logger.log(TAG, "sWidth:" + sWidth + " sHeight:" + sHeight);

        if (sHeight * 1.0f / sWidth >= 2.0f) {
            ViewGroup adLl = findViewById(R.id.adv_ll);
            adLl.setVisibility(View.VISIBLE);
            myBannerAd = new BannerAd(this, adLl);
        }
    }

    protected void onPreviewSizeFixed() {
        Logger.log(TAG, "onPreviewSizeFixed previewWidth:" + previewWidth);
    }

    @Override
    public void onSurfaceChanged(boolean isGLInitiated) {
        // A surface change is treated as the end of loading, so the busy spinner is removed.
        runOnUiThread(this::hideBusyLayer);
    }

    @Override
    public void onSurfaceCreated() {
    }


    @Override
    public void onRecordChange(int duration) {
    }

    @Override
    public void hideBusyLayer() {
        runOnUiThread(() -> {
            // Checks the current visibility first, so repeated calls leave the view unchanged.
            if (findViewById(R.id.busy_pb).getVisibility() == View.VISIBLE) {
                findViewById(R.id.busy_pb).setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void showBusyLayer() {
        runOnUiThread(() -> {
            if (findViewById(R.id.busy_pb).getVisibility() == View.GONE) {
                findViewById(R.id.busy_pb).setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The banner is released before the activity is torn down.
        if (myBannerAd != null) {
            myBannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Validation hook for the launch parameters, true by default. A false result makes
     * initUIIfPermitted show the error dialog instead of building the UI.
     */
    protected boolean isInParamsValid() {
        return true;
    }


    /**
     * Validation hook run before export, true by default. A false result makes the done button do
     * nothing.
     */
    protected boolean isOutParamsValid() {
        return true;
    }


    /**
     * Applies whRatio to the surface and fits it inside videoRl. It then derives handlerMarginLeft
     * from the surface's layout width and re-renders.
     */
    @Override
    public void onViewReady() {

        runOnUiThread(() -> {
            mSurfaceView.setWhRatio(whRatio);
            EffectsHelper.fitRatio(videoRl, whRatio, mSurfaceView);

            ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

            int dim = params.width;

            handlerMarginLeft = (BaseApp.getScreenWidth(this) - dim) / 2;

            // Overlay rotation through the surface is turned on only when the ratio is exactly
            // square.
            mSurfaceView.setEnableOverlayRotate(1.f == whRatio);

            mSurfaceView.requestRender();
        });
    }


    /**
     * Default false, so backing out of the menu always asks for confirmation unless a subclass
     * reports an empty editor.
     */
    protected boolean isEditorEmpty() {
        return false;
    }


    public List<CollageLayout> getEffects() {
        return effects;
    }


    @Override
    public void onBackPressed() {
        // Back is handled by the first step that applies: a submenu fragment consumes it, then an
        // open full-screen editor is popped, then the panel returns to the menu, then the activity
        // closes if the editor is empty, and otherwise the quit dialog is shown.
        if (curFrag != null && curFrag instanceof SubMenuFragment) {
            if (((SubMenuFragment) curFrag).onBackPressed()) {
                Logger.log(TAG, "fragment has submenu");
                return;
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (!clearHandlers()) {
            if (curFrag != menuFragment) {
                curFrag = menuFragment;
                updateFragment();
            } else if (isEditorEmpty()) {
                super.onBackPressed();
            } else {
                // The dialog reports the pressed button in msg.arg1. Positive finishes the
                // activity and negative leaves it open. The Handler is bound to the looper of the
                // thread running onBackPressed.
                Message msg = Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.arg1) {
                            case AlertDialog.BUTTON_POSITIVE:
                                finish();
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                });
                AppAlertDialog dialog = new AppAlertDialog(this, R.string.title_warning,
                        R.string.str_quit_without_saving, android.R.string.cancel, android.R.string.ok, msg);
                dialog.show();
            }
        }
    }

    public void onBtnClick(View v) {
        // Handles are cleared on every tap. The filter and ratio buttons fall through to
        // updateFragment; every other branch returns early.
        clearHandlers();
        if (v.getId() == R.id.btn_editor_filter) {
            if (curFrag == filterFrag) return;
            curFrag = filterFrag;
        } else if (v.getId() == R.id.btn_editor_ratio) {
            // Also returns when the ratio fragment is already attached, even if it is not curFrag.
            if (curFrag == ratiosFrag || ratiosFrag.isAdded()) return;
            curFrag = ratiosFrag;
        } else if (v.getId() == R.id.btn_editor_text) {
            showTextEditorFrag();
            return;
        } else if (v.getId() == R.id.btn_editor_sticker) {
            showStickerEditorFrag();
            return;
        } else if (v.getId() == R.id.action_cancel || v.getId() == R.id.back_btn) {
            onBackPressed();
            return;
        } else if (v.getId() == R.id.action_done) {
            long t = System.currentTimeMillis();
            // A done tap within 1500 ms of a text or sticker confirmation is ignored; for example,
            // confirming at t and tapping at t+1000 does nothing.
            if (t - lastFragConfirmTime < 1500) {
                return;
            }
            prepareVideoGenerator();
            return;
        } else {
            return;
        }

        updateFragment();
    }

    protected void onRatioChange(int pos, CollageLayout item) {
        // Only RatioEffect items change the ratio. onViewReady is rerun to refit the surface and
        // recompute the handle margin.
        if (item instanceof RatioEffect) {
            whRatio = ((RatioEffect) item).getWhRatio();
            onViewReady();
        }
    }

    public void updateOperation() {
        // Hands curEffect to the surface; the filter listener calls this right after changing
        // curEffect.
        mSurfaceView.setOperation(curEffect);
    }


    /*** overlay part start ***/

    private void moveHandlers(BaseOverlay overlay) {
        // Places the two handles on opposite corners of the overlay's scaled, rotated box. The
        // half-diagonal dia is rotated by rotation + atan2(h, w). For example, w=200, h=100 and
        // rotation 0 give dia ≈ 111.8 and a corner offset of (100, 50).
        runOnUiThread(() -> {
            if (enableHandle && overlay != null) {
                selectedOverlay = overlay;

                float x = overlay.getPosX();
                float y = overlay.getPosY();

                float w = overlay.getBaseWidth() * overlay.getScale();
                float h = overlay.getBaseHeight() * overlay.getScale();

                double dia = Math.sqrt(w * w / 4.0f + h * h / 4.0f);
                double angle = Math.atan2(h, w);

                double rotation = overlay.getRotation();


                float yOffset = 0;

                float newX = (float) (dia * Math.cos(rotation + angle));
                float newY = (float) (dia * Math.sin(rotation + angle));

                // The overlay position is measured from the surface centre, so half the surface
                // size is added and half the handle size is subtracted to centre the handle. Only
                // x gets handlerMarginLeft; y uses surface coordinates as they are (yOffset is 0).
                int posX = (int) (x + handlerMarginLeft + (mSurfaceView.getWidth() / 2) - handlerSize / 2 + newX);
                int posY = (int) (y + (mSurfaceView.getHeight() / 2) - handlerSize / 2 + newY + yOffset);

                rotateHandler.setX(posX);
                rotateHandler.setY(posY);

                // atan2(-h, -w) equals atan2(h, w) - π, so the remove handle lands on the corner
                // mirrored through the centre: (-100, -50) in the example above.
                newX = (float) (dia * Math.cos(overlay.getRotation() + (float) Math.atan2(-h, -w)));
                newY = (float) (dia * Math.sin(overlay.getRotation() + (float) Math.atan2(-h, -w)));

                posX = (int) (x + handlerMarginLeft + (mSurfaceView.getWidth() / 2) - handlerSize / 2 + newX);
                posY = (int) (y + (mSurfaceView.getHeight() / 2) - handlerSize / 2 + newY + yOffset);

                removeHandler.setX(posX);
                removeHandler.setY(posY);
            } else {
                // A null overlay or handles that are turned off park both handles off screen.
                rotateHandler.setX(-3000);
                removeHandler.setX(-3000);
            }
        });
    }

    /**
     * Drives the scale and rotate gesture from the rotate handle. It returns true for every event
     * so the handle keeps the touch stream, and does nothing when no overlay is selected.
     */
    private boolean onHandleTouch(MotionEvent event) {
        int action = event.getAction();
        if (selectedOverlay == null) return true;


        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Raw screen coordinates minus the surface's screen position give surface-local
                // coordinates; MOVE reuses the position saved on DOWN.
                mSurfaceView.getLocationOnScreen(surfaceViewCoord);

                float curX = event.getRawX() - surfaceViewCoord[0];
                float curY = event.getRawY() - surfaceViewCoord[1];

                // The overlay position is stored relative to the surface centre, so half the
                // surface size turns it into a surface-local centre.
                mCenterX = selectedOverlay.getPosX() + (mSurfaceView.getWidth() / 2);
                mCenterY = selectedOverlay.getPosY() + (mSurfaceView.getHeight() / 2);

                mLastVectorX = curX - mCenterX;
                mLastVectorY = curY - mCenterY;

                mLastScale = selectedOverlay.getScale();
                mLastDisc = (float) Math.sqrt(mLastVectorX * mLastVectorX + mLastVectorY * mLastVectorY);

                mLastAngle = selectedOverlay.getRotation();

                break;
            case MotionEvent.ACTION_MOVE:

                curX = event.getRawX() - surfaceViewCoord[0];
                curY = event.getRawY() - surfaceViewCoord[1];


                float dis = (float) Math.sqrt((curX - mCenterX) * (curX - mCenterX) + (curY - mCenterY) * (curY - mCenterY));

                // Scale grows in proportion to the finger's distance from the centre. For example,
                // starting 100 px away at scale 1, moving to 150 px gives 1.5.
                float newScale = dis / mLastDisc * mLastScale;

                if (newScale < 3) {
                    newScale = dis / mLastDisc * mLastScale;
                    selectedOverlay.setScale(newScale);
                } else {
                    // A move that would reach scale 3 or more is dropped entirely: no scale, no
                    // rotation and no redraw.
                    break;
                }
                if (enableRotate) {

                    // compute the angle to rotate
                    float angle = (float) computeAngle(mLastVectorX, mLastVectorY, curX - mCenterX, curY - mCenterY);

                    // The angle the finger swept around the centre since DOWN is added to the
                    // overlay's starting rotation.
                    angle += mLastAngle;

                    // snap to the nearest multiple of 90 degrees when close to it, from either side
                    double right = Math.round(angle / (Math.PI / 2)) * (Math.PI / 2);
                    // The window is 0.08 rad, about 4.6°. For example, 1.52 rad is within 0.051 of
                    // π/2 ≈ 1.5708 and snaps to it.
                    if (Math.abs(angle - right) <= 0.08)
                        angle = (float) right;

                    selectedOverlay.setRotation(angle);
                }
                requestUpdate();
                break;
            default:
                break;
        }
        return true;
    }

    protected boolean onRemoveHandleTouch(MotionEvent event) {
        // Runs on every touch event it receives, not only on down. Only text and image overlays
        // are removed, but the selection is cleared for any type, so later events do nothing.
        if (selectedOverlay != null) {
            if (selectedOverlay instanceof TextOverlay) {
                mSurfaceView.removeTextOverlay(selectedOverlay);
            } else if (selectedOverlay instanceof ImageOverlay) {
                mSurfaceView.removeImageOverlay(selectedOverlay);
            }
            selectedOverlay = null;
        }
        return true;
    }


    @Override
    public void onOverlayMove(BaseOverlay overlay) {
        // The handles follow the overlay each time the surface reports a move.
        moveHandlers(overlay);
    }

    @Override
    public void onOverlaySelect(BaseOverlay overlay) {

        runOnUiThread(() -> {
            // Only timed text clips and timed sticker items get handles and the trim panel. Any
            // other overlay, or null, hides the handles and turns them off.
            if (overlay instanceof TimedOverlayClip || overlay instanceof TimedOverlayItem) {
                enableHandle = true;
                moveHandlers(overlay);

                // firstAdd is true when the trim fragment is neither current nor attached. In that
                // case it becomes curFrag and is shown; otherwise updateFrag only refreshes it
                // with the new overlay.
                boolean firstAdd = curFrag != overlayTrimFrag && !overlayTrimFrag.isAdded();
                FragmentOverlayTrim.updateFrag(overlayTrimFrag, (TimedOverlay) overlay, firstAdd);
                if (firstAdd) {
                    curFrag = overlayTrimFrag;
                    updateFragment();
                }
            } else {
                rotateHandler.setX(-3000);
                removeHandler.setX(-3000);
                enableHandle = false;
            }
        });

    }

    @Override
    public void onOverlayRemoved(BaseOverlay overlay) {

    }

    /**
     * Base version returns null; subclasses return their timed sticker items. populateItems checks
     * for null.
     */
    public List<TimedOverlayItem> getStickers() {
        return null;
    }


    /**
     * Base version returns null; subclasses return their timed text clips.
     */
    public List<TimedOverlayClip> getTexts() {
        return null;
    }

    /*** overlay end***/

    protected void initParams(Intent intent) {

        /***************** created files *********/
        outputPath = intent.getStringExtra("INTENT_OUT_PATH");
        // When the extra is missing or empty, the output path falls back to a generated .mp4 name
        // in the video cache folder.
        if (outputPath == null || TextUtils.isEmpty(outputPath)) {
            outputPath = new File(VideoHelper.getCachedInstance().getCacheFile(),
                    FileNameUtil.generateName() + ".mp4").getAbsolutePath();
        }
        logInfo.append(" pOutputPath:").append(outputPath);

        Logger.log(TAG, "outputPath:" + outputPath);
        /***************** created files end **/

        effects = EffectsHelper.loadEffects(false, false);

        // The first loaded effect becomes the initial operation.
        curEffect = effects.get(0);

        fromOtherApp = intent.getBooleanExtra("INTENT_FROM_OTHER_APP", false);

        enableRotate = true;
    }

    /**
     * On the first layout, videoRl is made square using its own width (for example 1080 →
     * 1080x1080). The listener then removes itself so this runs once, and onPreviewSizeFixed is
     * called.
     */
    private void initPreview() {

        videoRl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                videoRl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams params = videoRl.getLayoutParams();
                previewWidth = previewHeight = videoRl.getWidth();
                params.height = previewHeight;
                params.width = previewWidth;
                videoRl.setLayoutParams(params);
                videoRl.requestLayout();

                onPreviewSizeFixed();
            }
        });
    }

    protected void initSurface() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Index 0 makes the surface the first child, so the play, pause and replay icons in
        // videoRl are drawn above it.
        videoRl.addView(mSurfaceView, 0, params);
    }

    /**
     * Replaces the title with the inflated toolbar_video_editor view and zeroes the content
     * insets. A throwaway LinearLayout serves as the parent, so layout params resolve without
     * attaching.
     */
    protected void initToolBar() {
        toolbar = rootRl.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setContentInsetsAbsolute(0, 0);

        toolbarView = getLayoutInflater().inflate(R.layout.toolbar_video_editor, new LinearLayout(this), false);
        actionTv = toolbarView.findViewById(R.id.action_tv);
        actionTv.setVisibility(View.VISIBLE);
        toolbarView.findViewById(R.id.action_random).setVisibility(View.GONE);

        toolbar.addView(toolbarView);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initViews() {
        // Looks up every view this class uses, wires the handle touch listeners, then builds the
        // toolbar, preview, surface and ad in that order.
        backBtn = findViewById(R.id.back_btn);

        rootRl = findViewById(R.id.root_rl);
        videoRl = rootRl.findViewById(R.id.video_rl);
        playPb = findViewById(R.id.play_pb);

        playIv = videoRl.findViewById(R.id.play_iv);

        replayIv = videoRl.findViewById(R.id.replay_iv);
        if (replayIv != null) replayIv.setVisibility(View.GONE);

        pauseIv = videoRl.findViewById(R.id.pause_iv);

        rotateHandler = findViewById(R.id.overlay_handle_rotate);
        removeHandler = findViewById(R.id.overlay_handle_remove);

        // The handle width is known only after layout, so it is read once here, both handles are
        // parked, and the listener removes itself.
        rotateHandler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handlerSize = rotateHandler.getWidth();
                rotateHandler.setX(-3000);
                removeHandler.setX(-3000);

                rotateHandler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        rotateHandler.setOnTouchListener((v, event) -> onHandleTouch(event));
        removeHandler.setOnTouchListener((v, event) -> onRemoveHandleTouch(event));


        initToolBar();
        initPreview();
        initSurface();
        initAd();
    }

    /*** filter start ***/
    private Fragment ratiosFrag;

    /*** filter end***/


    protected void initFrags() {


        // Creates each fragment once and wires its listener. The text and sticker listeners stamp
        // lastFragConfirmTime after adding content.
        menuFragment = new FragmentMenu();

        textEditorFrag = new FragmentEditorText();
        stickerEditorFrag = new FragmentEditorSticker();

        textEditorFrag.setListener((text, colorIndex) -> {
            addText(text);
            lastFragConfirmTime = System.currentTimeMillis();
        });

        stickerEditorFrag.setListener(stickerUris -> {
            addSticker(stickerUris);
            lastFragConfirmTime = System.currentTimeMillis();
        });

        ratiosFrag = new FragmentRatios();
        ((FragmentRatios) ratiosFrag).setListener((pos, item) -> {
            // Each ratio pick is passed to onRatioChange.
            onRatioChange(pos, item);
        });

        filterFrag = new FragmentFilter();
        ((FragmentGrid) filterFrag).setListener((pos, item) -> {
            // A null item leaves the current effect and the surface unchanged.
            if (item != null) {
                curEffect = item;
                updateOperation();
            }
        });


        overlayTrimFrag = new FragmentOverlayTrim();

        overlayTrimFrag.setListener(new FragmentOverlayTrim.TrimListener() {
            @Override
            public void onMinChanged(float pos) {
                // The trim bounds are written to whichever overlay the surface reports as
                // selected, and only when it is a timed text clip or a timed sticker item.
                BaseOverlay item = mSurfaceView.getSelectedOverlay();
                if (item instanceof TimedOverlayClip || item instanceof TimedOverlayItem) {
                    TimedOverlay clip = (TimedOverlay) item;
                    clip.setStart(pos);
                }
            }

            @Override
            public void onMaxChanged(float pos) {
                // Same check as onMinChanged, but it sets the end time.
                BaseOverlay item = mSurfaceView.getSelectedOverlay();
                if (item instanceof TimedOverlayClip || item instanceof TimedOverlayItem) {
                    TimedOverlay clip = (TimedOverlay) item;
                    clip.setEnd(pos);
                }
            }
        });

    }


    /*** initialization part end***/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // logInfo must exist before initUIIfPermitted, which appends to it.
        logInfo = new StringBuilder(TAG);
        initUIIfPermitted();

    }

    private void initUIIfPermitted() {
        // Without permission, setup is deferred to onRequestPermissionsResult. With it, the UI is
        // built only after the input parameters pass isInParamsValid.
        if (!PermissionChecker.hasPermission(this)) {
            PermissionChecker.requestPermission(this, true);
        } else {
            initParams(getIntent());
            if (!isInParamsValid()) {
                showAndReportException(new Exception("Input Video is not Valid."));
            } else {
                initFrags();
                initViews();
            }
        }
    }

    protected void showAndReportException(final Exception e) {

        // The permission state is logged together with the exception. The dialog's OK button
        // finishes the activity.
        boolean isWritePermissionGranted = PermissionChecker.hasPermission(this);

        logInfo.append(" isWritePermissionGranted:").append(isWritePermissionGranted);

        reportException(e);

        runOnUiThread(() ->
                new AlertDialog.Builder(BaseVideoUIActivity.this, R.style.AppDialogTheme)
                        .setTitle("Not Valid Video File")
                        .setMessage("We cannot find a video stream in your selected video file")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).show());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is ignored; the permission is rechecked directly. If it is still
        // missing, nothing is built and the screen stays uninitialised.
        if (PermissionChecker.hasPermission(this)) {
            initUIIfPermitted();
        }
    }

    protected void prepareVideoGenerator() {
        // When the stored preference PREF_ALWAYS_ASK_RESO is true (the default), the resolution
        // dialog is shown instead of exporting; otherwise goVideoGenerator is called directly.
        if (!isOutParamsValid()) return;
        AppPrefs pref = AppPrefs.getInstance();
        boolean alwaysAskReso = pref.getBoolean("PREF_ALWAYS_ASK_RESO", true);
        if (alwaysAskReso) {
            showVideoReso();
            return;
        }
        goVideoGenerator(null);
    }

    @Override
    protected void onResume() {
        Logger.log(TAG, "onResume()");
        super.onResume();
        // Resumes the GL surface and clears isGenerated, so an export can start again after
        // returning from the generator.
        if (mSurfaceView != null) mSurfaceView.onResume();
        isGenerated = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause()");
        // Pauses the GL surface along with the activity.
        if (mSurfaceView != null) mSurfaceView.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(TAG, "onStart()");
        // The start() hook runs on each onStart.
        start();
    }

    @Override
    protected void onStop() {
        Logger.log(TAG, "onStop()");
        // stop() runs before super.onStop so the icons are reset while the activity is still
        // stopping.
        stop();
        super.onStop();
    }

}
