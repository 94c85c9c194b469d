/*
 * Runs the video-collage editor screen, where each collage part holds a photo or video drawn by a
 * CollageView surface. The intent fills mPaths, and pick requests return through onActivityResult
 * to add media to the surface. Taps select overlays and swap the bottom panel (curFrag) between
 * menu, part, trim, music, layout, playback and background fragments. Play buttons are rebuilt
 * over video parts and repositioned whenever the layout, ratio or surface changes.
 * isOutParamsValid checks every part before goVideoGenerator packs parts, background and border
 * into the generator intent, converting a photo to a video when no video part exists.
 */
package com.velsavex.corevideo.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.gl.view.SurfaceViewBase;
import com.velsavex.corephoto.gl.surface.ViewportHolder;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.op.effect.background.BackgroundOp;
import com.velsavex.corephoto.gl.op.layout.PartLayout;
import com.velsavex.corephoto.gl.collage.mask.shape.MaskRenderer;
import com.velsavex.corephoto.gl.op.layout.handler.HandlerOverlay;
import com.velsavex.corephoto.gl.effect.ratio.RatioEffect;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.view.AppAlertDialog;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.fragment.collage.FragmentCollageBg;
import com.velsavex.corevideo.base.fragment.collage.FragmentCollageLayout;
import com.velsavex.corevideo.base.fragment.collage.FragmentCollageMusic;
import com.velsavex.corevideo.base.fragment.collage.FragmentCollagePart;
import com.velsavex.corevideo.base.fragment.collage.FragmentCollageTrim;
import com.velsavex.corevideo.base.fragment.collage.FragmentVideoPlay;
import com.velsavex.corevideo.camera.CollageView;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.model.VideoPart;
import com.velsavex.corevideo.overlay.MediaItem;
import com.velsavex.corevideo.storage.MediaUtils;
import com.velsavex.corevideo.storage.PhotoToVideoUtils;
import com.velsavex.corevideo.storage.ViewUtils;
import com.velsavex.corevideo.view.musicselector.MusicListDialog;
import com.velsavex.corevideo.view.videoselector.VideoListDialog;
import com.velsavex.corevideo.view.videoselector.model.VideoItem;
import com.xcsz.module.base.log.Logger;
import com.xcsz.module.base.ui.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseCollageActivity extends BaseAudioActivity {

    /**
     * Log tag for this screen's Logger calls.
     */
    private final static String TAG = "BaseCollageActivity";

    /**
     * Request code for a single video picked through pickVideo; the result is validated and added
     * as a video part.
     */
    public final static int REQUEST_FOR_VIDEO = 1001;

    /**
     * Request code for a single photo from pickPhoto; the result is added as a non-video part
     * without validation.
     */
    public final static int REQUEST_FOR_PHOTO = 1002;

    /**
     * Request code for the mixed photo/video picker opened by pickMultipleVideo to fill empty
     * parts.
     */
    public final static int REQUEST_FOR_PHOTO_VIDEOS = 1003;

    /**
     * Request code for the background photo; its result only sets curBgOp.
     */
    public final static int REQUEST_FOR_BG_PHOTO = 1004;

    /**
     * Request code shared by both pickRecord paths; the recorder's output path is added as a video
     * part.
     */
    public final static int REQUEST_FOR_RECORD = 1005;

    /**
     * Template chosen by the intent; reset to 0 whenever explicit paths are passed.
     */
    protected int mTemplateIndex;

    /**
     * Part sources handed to the surface as audio paths; its length sets the number of parts and
     * entries may be null when only a part count was given.
     */
    protected String[] mPaths;

    /**
     * Collage surface; must be assigned before initSurface, because that method copies it into the
     * superclass field and calls it directly.
     */
    protected CollageView mSurfaceView;

    protected FragmentCollageLayout layoutFrag;

    private View editorFl;

    private FragmentVideoPlay videoPlayFrag;

    private FragmentCollagePart partFrag;

    private ArrayList<VideoPart> videoParts;

    private BackgroundOp curBgOp;

    private FragmentCollageTrim trimFrag;

    private FragmentCollageBg bgFrag;

    /**
     * Intrinsic play-icon size, cached by showPlayIcons and read by movePlayIcons to center icons
     * in masked parts.
     */
    private int playIconWidth;
    private int playIconHeight;

    /**
     * Set once the user accepts the long-processing warning, so later export attempts skip that
     * dialog.
     */
    private boolean userConfirm;
    private MusicListDialog musicListDialog;

    /**
     * Play buttons keyed by overlay index; an index only has an entry while (or since) that
     * overlay was a video.
     */
    private ArrayMap<Integer, View> playButtons;
    /**
     * Finds which overlay index owns the tapped button by scanning the map by identity; if no
     * entry matches, index stays 0 and overlay 0 is played.
     */
    private View.OnClickListener onPlayButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = 0;
            for (Map.Entry<Integer, View> entry : playButtons.entrySet()) {
                if (entry.getValue() == v) {
                    index = entry.getKey();
                    break;
                }
            }
            MediaItem item = (MediaItem) mSurfaceView.getOverlays().get(index);
            playVideo(item);
        }
    };

    /**
     * The content view is set before super.initViews so the superclass can find its views in this
     * layout; the menu fragment is then shown first.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_editor_video_collage);
        super.initViews();
        playButtons = new ArrayMap<>();
        editorFl = findViewById(R.id.editor_fl);
        curFrag = menuFragment;
        updateFragment();
    }

    /**
     * Fills mPaths from the intent; rotation is turned off for this editor.
     */
    @Override
    protected void initParams(Intent intent) {
        super.initParams(intent);
        enableRotate = false;

        String[] paths = intent.getStringArrayExtra("INTENT_PATHS");

        // A single path is duplicated so the collage still has two parts, e.g. ["a.mp4"] becomes
        // ["a.mp4", "a.mp4"].
        if (paths != null && paths.length > 0) {
            if (paths.length == 1) {
                mPaths = new String[2];
                mPaths[0] = paths[0];
                mPaths[1] = paths[0];
            } else {
                mPaths = paths;
            }
            mTemplateIndex = 0;
        } else {
            // With no paths, an empty array of the requested part count (default 2) is made and
            // later filled through the pickers.
            int numOfParts = intent.getIntExtra(
                    "INTENT_NUM_OF_PARTS", 2);
            mTemplateIndex = intent.getIntExtra(
                    "INTENT_TEMPLATE_INDEX", 0);
            mPaths = new String[numOfParts];
        }
    }

    /**
     * Points the superclass field at the same CollageView and gives it the part paths before the
     * base surface setup runs, so that setup sees this view and its audio sources.
     */
    @Override
    protected void initSurface() {
        super.mSurfaceView = (SurfaceViewBase) mSurfaceView;
        mSurfaceView.setAudioPaths(mPaths);
        super.initSurface();
    }

    /**
     * Builds the collage-specific panels; each listener writes straight into the MediaItem at the
     * given overlay index and ignores indices past the end of the overlay list.
     */
    @Override
    protected void initFrags() {
        super.initFrags();
        musicFrag = new FragmentCollageMusic();
        musicFrag.setListener(this);
        videoPlayFrag = new FragmentVideoPlay();
        // Changing the play mode changes how the total length is computed, so the title is
        // refreshed.
        videoPlayFrag.setListener(videoPlayMode -> updateTitle());
        trimFrag = new FragmentCollageTrim();
        // Trim times are stored on the item and the title recomputed, since item durations feed
        // updateTitle.
        trimFrag.setListener((index, start, end) -> {
            List<BaseOverlay> overlays = mSurfaceView.getOverlays();
            if (index < overlays.size()) {
                MediaItem item = (MediaItem) overlays.get(index);
                item.setTrimStart(start);
                item.setTrimEnd(end);
                updateTitle();
            }
        });
        partFrag = new FragmentCollagePart();
        partFrag.setListener(new FragmentCollagePart.PartListener() {
            @Override
            public void onVolumeChange(int index, float volume) {
                List<BaseOverlay> overlays = mSurfaceView.getOverlays();
                if (index < overlays.size()) {
                    MediaItem item = (MediaItem) overlays.get(index);
                    item.setVolume(volume);
                }
            }

            @Override
            public void onRepeatChange(int index, boolean isRepeat) {
                List<BaseOverlay> overlays = mSurfaceView.getOverlays();
                if (index < overlays.size()) {
                    MediaItem item = (MediaItem) overlays.get(index);
                    Logger.log(TAG, "onRepeatChange: isRepeat:" + isRepeat);
                    item.setEnabled(isRepeat);
                }
            }
        });

        bgFrag = new FragmentCollageBg();
    }

    /**
     * A fixed key/value pair is put in the bundle before the superclass saves, so the saved state
     * always holds at least one entry.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the add button, used by onBtnClick to fill empty parts.
     */
    @Override
    protected void initToolBar() {
        super.initToolBar();
        toolbarView.findViewById(R.id.action_add).setVisibility(View.VISIBLE);
    }

    /**
     * Once the preview size is known, the title length and play icons can be laid out against real
     * view dimensions.
     */
    @Override
    protected void onPreviewSizeFixed() {
        super.onPreviewSizeFixed();
        Logger.log(TAG, "onPreviewSizeFixed() threadId:"
                + Thread.currentThread().getId());
        updateTitle();
        showPlayIcons();
    }

    /**
     * Only a RatioEffect change moves the icons, since the part rectangles are then mapped onto a
     * different surface shape.
     */
    @Override
    protected void onRatioChange(int ratioCode, CollageLayout ratio) {
        super.onRatioChange(ratioCode, ratio);
        if (ratio instanceof RatioEffect) {
            movePlayIcons();
        }
    }

    /**
     * Routes each picker's result to the surface; every branch ignores non-OK results, and unknown
     * request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String[] paths;
        StringBuilder sb;
        switch (requestCode) {
            case REQUEST_FOR_VIDEO:
                if (resultCode == RESULT_OK) {
                    paths = data.getStringArrayExtra("INTENT_PATHS");
                    // Exactly one path is expected; a missing path, more than one path, or a
                    // missing surface shows the toast and logs which of those was null.
                    if (paths != null && paths.length == 1 && mSurfaceView != null) {
                        String path = paths[0];
                        if (MediaUtils.isValid(this, path, logInfo)) {
                            mSurfaceView.addMedia(path, true);
                        } else {
                            ToastUtil.show(this,
                                    "The video you selected is not valid.");
                        }
                    } else {
                        ToastUtil.show(this,
                                "The video you selected is not valid.");
                        sb = new StringBuilder();
                        sb.append("BaseCollageActivity");
                        sb.append("onActivityResult() mSurfaceView ==null ?");
                        sb.append(mSurfaceView == null);
                        sb.append(" paths==null?");
                        sb.append(paths == null);
                        Crashlytics.log(sb.toString());
                    }
                }
                break;
            // Photo entries (mediaType 0) are kept without checks, while videos must pass
            // MediaUtils.isValid; e.g. three picks with one bad video add two items and show the
            // partial-failure toast.
            case REQUEST_FOR_PHOTO_VIDEOS:
                if (resultCode == RESULT_OK) {
                    List<ImageModel> imageModels = data
                            .getParcelableArrayListExtra("INTENT_IMAGE_MODELS");
                    if (imageModels != null && mSurfaceView != null) {
                        List<ImageModel> newImageModels = new ArrayList<>();
                        for (ImageModel imageModel : imageModels) {
                            if (imageModel.mediaType == 0
                                    || MediaUtils.isValid(this, imageModel.path, logInfo)) {
                                newImageModels.add(imageModel);
                            }
                        }
                        if (newImageModels.size() != imageModels.size()) {
                            ToastUtil.show(this, "Some videos/photos you selected is not valid.");
                        }
                        mSurfaceView.addImages(newImageModels);
                    } else {
                        ToastUtil.show(this, "Some videos you selected is not valid.");
                        sb = new StringBuilder();
                        sb.append("BaseCollageActivity");
                        sb.append("onActivityResult() mSurfaceView ==null ?");
                        sb.append(mSurfaceView == null);
                        sb.append(" paths==null?");
                        sb.append(imageModels == null);
                        Crashlytics.log(sb.toString());
                    }
                }
                break;
            // A photo result is added as a non-video part without validation; failures are only
            // logged, with no toast.
            case REQUEST_FOR_PHOTO:
                if (resultCode == RESULT_OK) {
                    paths = data
                            .getStringArrayExtra("INTENT_PATHS");
                    if (paths != null && paths.length == 1 && mSurfaceView != null) {
                        mSurfaceView.addMedia(paths[0], false);
                    } else {
                        sb = new StringBuilder();
                        sb.append("BaseCollageActivity");
                        sb.append("onActivityResult() mSurfaceView ==null ?");
                        sb.append(mSurfaceView == null);
                        sb.append(" paths==null?");
                        sb.append(paths == null);
                        Crashlytics.log(sb.toString());
                    }
                }
                break;
            // The new background is only stored here; onSurfaceCreated applies it to the surface
            // and goVideoGenerator exports it.
            case REQUEST_FOR_BG_PHOTO:
                if (resultCode == RESULT_OK) {
                    paths = data
                            .getStringArrayExtra("INTENT_PATHS");
                    if (paths != null && paths.length == 1) {
                        curBgOp = new BackgroundOp("");
                        String path = paths[0];
                        curBgOp.setPath(path);
                    } else {
                        ToastUtil.show(this, "Error: Uri is empty, Please email us to fix it");
                    }
                }
                break;
            // The recorder returns a single output path, which must exist on a live surface and
            // pass validation before it is added as a video part.
            case REQUEST_FOR_RECORD:
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("INTENT_OUT_PATH");
                    if (path != null && mSurfaceView != null && MediaUtils.isValid(this, path, logInfo)) {
                        mSurfaceView.addMedia(path, true);
                    } else {
                        ToastUtil.show(this,
                                "The video you record is not valid.");
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * When the trim panel is showing, it is flagged as closed by back before the superclass
     * handles the press.
     */
    @Override
    public void onBackPressed() {
        if (curFrag == trimFrag) {
            trimFrag.setBackCalled(true);
        }
        // In the part panel, back first closes an open sub-menu, then pops the fragment back
        // stack, and otherwise clears the selection and returns to the menu.
        if (curFrag == partFrag) {
            if (partFrag != null && partFrag.onBackPressed()) {
                Logger.log(TAG, "fragment has submenu");
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                return;
            }
            // Without a surface or menu the activity is closed; the remaining steps still run for
            // whichever of them exists.
            if (mSurfaceView == null || menuFragment == null) {
                finish();
            }
            if (mSurfaceView != null) {
                mSurfaceView.clearSelection();
                mSurfaceView.requestRender();
            }
            if (menuFragment != null) {
                curFrag = menuFragment;
                updateFragment();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Swapping changes which index holds a video, so the play buttons are rebuilt for the new
     * order and then placed.
     */
    public void swapOverlays(int fromIndex, int toIndex) {
        Logger.log(TAG, "fIndex:" + fromIndex + " dIndex:" + toIndex);
        mSurfaceView.swapOverlays(fromIndex, toIndex);
        showPlayIcons();
        movePlayIcons();
    }

    /**
     * Each editor button switches to its panel only when that panel is neither current nor already
     * attached; the superclass then always sees the same click.
     */
    @Override
    public void onBtnClick(View view) {
        int id = view.getId();
        if (id == R.id.action_add) {
            // The picker is limited to the number of empty parts, e.g. 2 empty parts allow picking
            // 1 to 2 items.
            int numOfEmpty = mSurfaceView.getNumOfEmpty();
            if (numOfEmpty > 0) {
                pickMultipleVideo(numOfEmpty);
            } else {
                ToastUtil.show(this, getString(R.string.str_all_parts_filled));
            }
        } else if (id == R.id.btn_editor_music) {
            // The music panel's arguments bundle is created on first use and given a fixed length
            // value before it is shown.
            if (curFrag != musicFrag && !musicFrag.isAdded()) {
                Bundle bundle = musicFrag.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                    try {
                        musicFrag.setArguments(bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bundle.putInt("BUNDLE_VIDEO_LENGTH", 100);
                curFrag =   musicFrag;
                updateFragment();
            }
        } else if (id == R.id.btn_editor_layout) {
            if (curFrag != layoutFrag && !layoutFrag.isAdded()) {
                curFrag =   layoutFrag;
                updateFragment();
            }
        } else if (id == R.id.btn_editor_record) {
            if (curFrag != videoPlayFrag && !videoPlayFrag.isAdded()) {
                curFrag =   videoPlayFrag;
                updateFragment();
            }
        } else if (id == R.id.btn_editor_adjust) {
            if (curFrag != bgFrag && !bgFrag.isAdded()) {
                curFrag =   bgFrag;
                updateFragment();
            }
        }
        super.onBtnClick(view);
    }

    @Override
    public void addSticker(String[] stickers) {
        mSurfaceView.addStickers(stickers);
    }

    @Override
    public void addText(String str) {
        mSurfaceView.addTextOverlay(str);
    }

    /**
     * Treated as empty when no surface exists yet.
     */
    @Override
    protected boolean isEditorEmpty() {
        return mSurfaceView == null || mSurfaceView.isEmpty();
    }

    /**
     * No selection returns to the menu; selecting a media part loads it into the part panel, and a
     * HandlerOverlay clears the handlers; the superclass is always notified after.
     */
    @Override
    public void onOverlaySelect(BaseOverlay overlay) {
        if (overlay == null) {
            if (curFrag != menuFragment
                    && !menuFragment.isAdded()) {
                curFrag =   menuFragment;
                updateFragment();
            }
        } else {
            if (overlay instanceof MediaItem) {
                // The part panel is refreshed even when already visible, but only swapped in when
                // it is not the current or attached fragment.
                boolean toSwipe = curFrag != partFrag
                        && !partFrag.isAdded();

                FragmentCollagePart.updateFrag(partFrag,
                        (MediaItem) overlay, mSurfaceView.getOverlays(),
                        toSwipe);
                if (toSwipe) {
                    curFrag =   partFrag;
                    updateFragment();
                }
            } else if (overlay instanceof HandlerOverlay) {
                clearHandlers();
            }
        }
        super.onOverlaySelect(overlay);
    }

    /**
     * Checks run in order and each failure shows a dialog and returns false: empty parts, missing
     * part files, the over-60-second warning, then the photo-only case, which starts an async
     * conversion and also returns false.
     */
    @Override
    protected boolean isOutParamsValid() {
        int numOfEmpty = mSurfaceView.getNumOfEmpty();
        if (numOfEmpty > 0) {
            new AppAlertDialog(this,
                    getString(R.string.title_warning), getString(R.string.str_all_parts_not_filled),
                    getString(android.R.string.ok)).show();
            return false;
        }
        // The output length is the longest part, not the sum; e.g. parts of 45 s and 75 s give
        // 75,000,000 µs.
        videoParts = (ArrayList<VideoPart>) mSurfaceView.getVideoParts();
        long outputDurationUs = 0;
        boolean valid = false;
        String invalidPath = null;
        if (videoParts != null && videoParts.size() > 0) {
            valid = true;
            for (VideoPart videoPart : videoParts) {
                // The first part whose file is missing stops the scan and its path is shown in the
                // warning; an empty part list also fails, with a null path.
                if (!AssetUtils.exists(videoPart.getPath(), logInfo)) {
                    valid = false;
                    invalidPath = videoPart.getPath();
                    break;
                }
                outputDurationUs = Math.max(outputDurationUs, videoPart.getDurationUs());
            }
        }
        if (!valid) {
            new AppAlertDialog(this,
                    getString(R.string.title_warning), getString(R.string.str_file_not_exists, invalidPath),
                    getString(android.R.string.ok)).show();
            return false;
        }
        Logger.log(TAG, "userConfirm:" + userConfirm + " outputDurationUs:" + outputDurationUs);
        // Over 60,000,000 µs (60 s) the user must confirm, e.g. 75,000,000 µs shows 75 seconds;
        // confirming sets userConfirm and restarts through prepareVideoGenerator.
        if (!userConfirm && outputDurationUs > 60000000) {
            new AlertDialog.Builder(this, R.style.AppDialogTheme).setTitle(R.string.title_suggestion)
                    .setMessage(getString(R.string.str_video_process_long_time, outputDurationUs / 1000000))
                    .setPositiveButton(R.string.menu_continue, (dialog, which) -> {
                        userConfirm = true;
                        prepareVideoGenerator();
                    }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    }).show();
            return false;
        }

        if (mSurfaceView.getNumOfVideos() == 0) {
            // at least one video is needed: turn the first part into a video
            VideoPart videoPart = videoParts.get(0);
            // The first part is converted to a video lasting the music length in whole seconds, at
            // least 5; e.g. 12,300 ms of audio gives 12 s, and no audio gives 5 s. The id hashes
            // duration plus path.
            final ImageModel imageModel = new ImageModel();
            imageModel.path = videoPart.getPath();
            imageModel.mediaType = 0;
            int duration = Math.max((int) (getAudioDurationMs() / 1000), 5);
            imageModel.imageId = (duration + imageModel.path).hashCode();
            showBusyLayer();
            // Conversion runs off the UI thread and its callback comes back on the UI thread,
            // where a mediaType still 0 means no video was produced.
            PhotoToVideoUtils.convertAsync(this, imageModel, duration, () -> {
                runOnUiThread(() -> {
                    hideBusyLayer();
                    if (imageModel.mediaType == 0) {
                        new AppAlertDialog(this,
                                getString(R.string.title_warning), getString(R.string.str_at_least_one_video),
                                getString(android.R.string.ok)).show();
                    } else {
                        // The converted part becomes an enabled video from its start with the
                        // matching length, e.g. 12 s becomes 12,000,000 µs, and export then runs
                        // without repeating these checks.
                        videoPart.setPath(imageModel.path);
                        videoPart.setVideo(true);
                        videoPart.setEnabled(true);
                        videoPart.setTrimStart(0);
                        videoPart.setDurationUs(duration * 1_000_000L);
                        goVideoGenerator(null);
                    }
                });
            });
            return false;
        }
        return true;
    }

    /**
     * Layout index sent to the generator; this screen always sends 0 and subclasses may override
     * it.
     */
    protected int getLayoutIndex() {
        return 0;
    }

    /**
     * Builds a new intent for the generator class; the intent passed in is not read, and
     * videoParts must already be set by isOutParamsValid.
     */
    @Override
    public void goVideoGenerator(Intent intent) {
        Class<?> generatorCls = getActivityClass(VIDEO_GENERATOR);
        Class<?> serviceCls = getActivityClass(VIDEO_SERVICE);
        Intent in = new Intent(this, generatorCls);
        in.putExtra("INTENT_SERVICE_CLASS", serviceCls);

        in.putExtra("INTENT_LAYOUT_INDEX", getLayoutIndex());
        in.putParcelableArrayListExtra("INTENT_VIDEO_PARTS", videoParts);
        in.putExtra("INTENT_VIDEO_RECORD_MODE", videoPlayFrag
                .getVideoPlayMode());
        // Background type: 1 for a video background, 2 for a photo background, 3 for a plain color
        // when no background op is set; the color is sent in every case.
        int bgType;
        if (curBgOp != null) {
            bgType = curBgOp.isVideo() ? 1 : 2;
            in.putExtra("INTENT_VIDEO_BG_PATH", curBgOp.getPaths()[0]);
        } else {
            bgType = 3;
        }
        in.putExtra("INTENT_VIDEO_BG_TYPE", bgType);
        in.putExtra("INTENT_VIDEO_BG_COLOR", bgFrag.getBgColor());
        in.putExtra("INTENT_VIDEO_BORDER_WIDTH",
                mSurfaceView.getBorderWidth());
        in.putExtra("INTENT_VIDEO_BORDER_RADIUS",
                mSurfaceView.getBorderRadius());
        super.goVideoGenerator(in);
    }

    /**
     * The video container is detached and the toolbar and editor hidden while paused; onResume
     * re-attaches the container and onSurfaceChanged makes all three visible again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (rootRl != null) {
            rootRl.removeView(videoRl);
        }
        if (toolbarView != null) {
            toolbarView.setAlpha(0);
        }
        if (editorFl != null) {
            editorFl.setAlpha(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The index check keeps the container from being added twice; it goes in at index 0
        // beneath the other children and stays transparent until the surface reports a change.
        if (rootRl != null && rootRl.indexOfChild(videoRl) == -1) {
            videoRl.setAlpha(0);
            rootRl.addView(videoRl, 0);
        }
    }

    @Override
    public void onSurfaceChanged(boolean changed) {
        // The views are touched through runOnUiThread; visibility is restored and the title and
        // play icons refreshed before the superclass handles the change.
        runOnUiThread(() -> {
            if (videoRl.getAlpha() != 1) {
                videoRl.setAlpha(1);
            }
            if (toolbarView.getAlpha() != 1) {
                toolbarView.setAlpha(1);
            }
            if (editorFl.getAlpha() != 1) {
                editorFl.setAlpha(1);
            }
            updateTitle();
            showPlayIcons();
        });

        super.onSurfaceChanged(changed);
    }

    /**
     * Reapplies the stored background on a new surface; a null curBgOp leaves only the background
     * color from the background panel.
     */
    @Override
    public void onSurfaceCreated() {
        mSurfaceView.addOperation(curBgOp, bgFrag.getBgColor());
    }

    /**
     * The layout arguments are not read; the surface is redrawn and icons moved to the current
     * part rectangles.
     */
    public void updateLayout(int layoutCode, CollageLayout layout) {
        mSurfaceView.requestRender();
        movePlayIcons();
    }

    /**
     * Choosing a color drops any background op, so export then reports type 3.
     */
    public void updateBgColor(int color) {
        curBgOp = null;
        mSurfaceView.addOperation(null, color);
    }

    /**
     * The layout passed in must be a BackgroundOp, or the cast fails; color 0 is passed alongside
     * it.
     */
    public void updateBgOp(CollageLayout layout) {
        curBgOp = (BackgroundOp) layout;
        mSurfaceView.addOperation(curBgOp, 0);
    }

    /**
     * Moving a HandlerOverlay only repositions the play icons; every other overlay goes to the
     * superclass.
     */
    @Override
    public void onOverlayMove(BaseOverlay baseOverlay) {
        if (baseOverlay instanceof HandlerOverlay) {
            movePlayIcons();
        } else {
            super.onOverlayMove(baseOverlay);
        }
    }

    /**
     * Places each video's button over its part rectangle, whose values are fractions of the
     * surface size; every overlay is cast to MediaItem.
     */
    private void movePlayIcons() {
        PartLayout partLayout = mSurfaceView.getLayout();
        List<BaseOverlay> overlays = mSurfaceView.getOverlays();
        for (int i = 0; i < overlays.size(); i++) {
            MediaItem item = (MediaItem) overlays.get(i);
            View v = playButtons.get(i);
            if (item.isVideo() && v != null) {
                RectF rect = partLayout.getRect(i);
                int top, left;
                // Example: a 1000x800 surface, rect left 0.5, top 0, width 0.5, height 0.5, and a
                // 96x96 icon give centre (750, 200), so left 702 and top 152.
                if (partLayout instanceof MaskRenderer) {
                    // center the icon in the part
                    int topOffset = (int) (mSurfaceView.getHeight() * (rect.top + rect.height() / 2));
                    int leftOffset = (int) (mSurfaceView.getWidth() * (rect.left + rect.width() / 2));
                    top = topOffset - playIconHeight / 2;
                    left = leftOffset - playIconWidth / 2;
                } else {
                    // Other layouts place the icon from the rect edges, e.g. top 0.2 and bottom
                    // 0.3 on an 800 px surface give top 400, and left 0.5 on 1000 px gives left
                    // 500.
                    top = (int) (mSurfaceView.getHeight() * (1 - rect.top - rect.bottom));
                    left = (int) (mSurfaceView.getWidth() * rect.left);
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                // The handler margin is added so icons line up with the surface inside the
                // container.
                params.leftMargin = handlerMarginLeft + left;
                params.topMargin = top;
                v.setLayoutParams(params);
            }
        }
    }

    /**
     * Rebuilds the play buttons from scratch because overlay indices and video status may have
     * changed since the last call.
     */
    private void showPlayIcons() {
        if (mSurfaceView == null || mSurfaceView.getOverlays() == null) {
            return;
        }
        List<BaseOverlay> overlays = mSurfaceView.getOverlays();
        for (Map.Entry<Integer, View> entry : playButtons.entrySet()) {
            videoRl.removeView(entry.getValue());
        }
        for (int i = 0; i < overlays.size(); i++) {
            // Each video overlay gets a fresh button keyed by its index; the layout params cast
            // needs videoRl to hand out FrameLayout.LayoutParams.
            if (((MediaItem) overlays.get(i)).isVideo()) {
                ImageButton btn = new ImageButton(this);
                btn.setOnClickListener(onPlayButtonClick);
                Drawable playIcon = getResources().getDrawable(R.drawable.play_circle);
                playIconWidth = playIcon.getIntrinsicWidth();
                playIconHeight = playIcon.getIntrinsicHeight();
                btn.setBackgroundDrawable(playIcon);
                videoRl.addView(btn);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btn.getLayoutParams();
                params.width = playIconWidth;
                params.height = playIconHeight;
                playButtons.put(i, btn);
            }
        }
        // New buttons start with no margins, so they are placed at once.
        movePlayIcons();
    }

    @Override
    protected void pause() {
        super.pause();
    }

    /**
     * One empty part opens a single picker; more open a multi-picker bounded from 1 to maxNum;
     * zero or less does nothing.
     */
    public void pickMultipleVideo(int maxNum) {
        if (maxNum > 0) {
            Intent intent = new Intent(this, getActivityClass(MODE_MULTI_PHOTO_VIDEO_SELECTOR));
            if (maxNum == 1) {
                intent.setAction("ACTION_PICK");
            } else {
                intent.setAction("ACTION_MULTIPLE_PICK");
                intent.putExtra("INTENT_MULTIPLE_PICK_MIN_NUM", 1);
                intent.putExtra("INTENT_MULTIPLE_PICK_MAX_NUM",
                        maxNum);
            }
            startActivityForResult(intent, REQUEST_FOR_PHOTO_VIDEOS);
        }
    }

    public void pickPhoto() {
        Intent intent = new Intent(this, getActivityClass(MODE_MULTI_PHOTO_SELECTOR));
        intent.setAction("ACTION_PICK");
        startActivityForResult(intent, REQUEST_FOR_PHOTO);
    }

    public void pickPhotoForBg() {
        Intent intent = new Intent(this, getActivityClass(MODE_MULTI_PHOTO_SELECTOR));
        intent.setAction("ACTION_PICK");
        startActivityForResult(intent, REQUEST_FOR_BG_PHOTO);
    }

    /**
     * Single-video picker, both bounds set to 1; onActivityResult expects exactly one path.
     */
    public void pickVideo() {
        Intent intent = new Intent(this, getActivityClass(MODE_MULTI_VIDEO_SELECTOR));
        intent.setAction("ACTION_PICK");
        intent.putExtra("INTENT_MULTIPLE_PICK_MIN_NUM", 1);
        intent.putExtra("INTENT_MULTIPLE_PICK_MAX_NUM", 1);
        startActivityForResult(intent, REQUEST_FOR_VIDEO);
    }

    /**
     * The list always starts with one blank item for the no-guide choice, so size above 1 means
     * there is at least one video part or music track to offer.
     */
    public void pickRecord(int position) {
        // With videos or music in the collage, the user picks what plays while recording (or none).
        List<VideoItem> items = new ArrayList<>();
        items.add(new VideoItem());
        for (BaseOverlay overlay : mSurfaceView.getOverlays()) {
            MediaItem media = (MediaItem) overlay;
            if (media.hasSource() && media.isVideo()) {
                VideoItem item = new VideoItem();
                item.isVideo = true;
                // Each video part is offered with its own audio, its width/height ratio (e.g.
                // 1920x1080 gives about 1.78) and its trim window.
                item.videoPath = item.musicPath = media.getPath();
                VideoClip clip = MediaUtils.getVideoClip(this, media.getPath(), logInfo);
                item.ratio = (float) clip.width / clip.height;
                item.startMs = media.getTrimStart();
                item.endMs = media.getTrimEnd();
                items.add(item);
            }
        }
        if (audioPath != null) {
            VideoItem item = new VideoItem();
            item.musicPath = audioPath;
            items.add(item);
        }
        if (items.size() > 1) {
            VideoListDialog dialog = new VideoListDialog(this, items.toArray(new VideoItem[0]));
            // The chosen entry, including the blank first item, goes to the recorder through the
            // private overload.
            dialog.setPositiveButton(android.R.string.ok, (d, which) -> pickRecord(items.get(dialog.getSelectedIndex())));
            dialog.show();
            return;
        }
        // With nothing to offer, the recorder opens through the splash screen directly and is
        // flagged to finish when recording is done.
        Class<?> splashCls = getActivityClass(MODE_SPLASH_SCREEN);
        Class<?> recorderCls = getActivityClass(MODE_RECORD_VIDEO);
        Intent i = new Intent(this, splashCls);
        i.putExtra("SplashScreen", recorderCls);
        i.putExtra("INTENT_DONE_TO_FINISH", true);
        startActivityForResult(i, REQUEST_FOR_RECORD);
    }

    /**
     * Launches the recorder with the selected guide item and the editor's aspect ratio from the
     * surface viewport, so the recording can match the collage frame.
     */
    private void pickRecord(VideoItem item) {
        Class<?> splashCls = getActivityClass(MODE_SPLASH_SCREEN);
        Class<?> recorderCls = getActivityClass(207);
        Intent i = new Intent(this, splashCls);
        i.putExtra("SplashScreen", recorderCls);
        RectF rectF = ((ViewportHolder) mSurfaceView).getViewPort();
        i.putExtra("INTENT_EDITOR_RATIO", ViewUtils.getAspectRatio(mSurfaceView, rectF));
        i.putExtra("INTENT_VIDEO_MODEL", item);
        startActivityForResult(i, REQUEST_FOR_RECORD);
    }

    public void playMusic() {
        super.play();
    }

    /**
     * Stopping the music resets the base player rather than pausing it.
     */
    public void stopMusic() {
        reset();
    }

    @Override
    public boolean isPlaying() {
        return super.isPlaying();
    }

    /**
     * The dialog is created once and reused; its arguments bundle is made on first use so the part
     * audio paths can be written into it before showing.
     */
    public void goAudioSelector() {
        if (musicListDialog == null) {
            musicListDialog = new MusicListDialog();
        }
        FragmentManager fm = getSupportFragmentManager();
        Bundle b = musicListDialog.getArguments();
        if (b == null) {
            b = new Bundle();
            musicListDialog.setArguments(b);
        }
        String[] audioPaths = getAudioPaths();
        // Shown only when a surface supplies audio paths and the dialog isn't already added, which
        // avoids adding the same fragment twice.
        if (audioPaths != null && !musicListDialog.isAdded()) {
            b.putStringArray("MusicListDialog", audioPaths);
            musicListDialog.show(fm, "1");
        }
    }

    public float getBorderWidth() {
        return mSurfaceView.getBorderWidth();
    }

    public float getBorderRadius() {
        return mSurfaceView.getBorderRadius();
    }

    /**
     * Null when no surface exists; callers check for that.
     */
    public String[] getAudioPaths() {
        return mSurfaceView != null ? mSurfaceView.getAudioPaths() : null;
    }

    /**
     * Border changes are stored on the surface and a redraw requested, so the preview updates at
     * once.
     */
    public void updateBorderWidth(float borderWidth) {
        mSurfaceView.setBorderWidth(borderWidth);
        mSurfaceView.requestRender();
    }

    public void updateBorderRadius(float borderRadius) {
        mSurfaceView.setBorderRadius(borderRadius);
        mSurfaceView.requestRender();
    }

    /**
     * Opens the trim panel full-screen for a video part; out-of-range indices, photo parts or an
     * already attached panel do nothing.
     */
    public void showVideoTrimFrag(int position) {
        List<BaseOverlay> items = mSurfaceView.getOverlays();
        Logger.log(TAG, "videoTrim() index:" + position);
        if (position < items.size()) {
            MediaItem item = (MediaItem) items.get(position);
            if (item.isVideo()
                    && !trimFrag.isAdded()) {
                try {
                    // Current path, index, length and trim window go into the arguments; the
                    // listener set in initFrags writes the edited times back to the same index.
                    Bundle bundle = trimFrag.getArguments();
                    if (bundle == null) {
                        bundle = new Bundle();
                        trimFrag.setArguments(bundle);
                    }
                    bundle.putString("BUNDLE_VIDEO_PATH", item.getPath());
                    bundle.putInt("BUNDLE_VIDEO_INDEX", position);
                    bundle.putInt("BUNDLE_VIDEO_LENGTH", item.getVideoLength());
                    bundle.putInt("BUNDLE_VIDEO_START_TIME", item.getTrimStart());
                    bundle.putInt("BUNDLE_VIDEO_END_TIME",
                            item.getTrimEnd());
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction fmt = fm.beginTransaction();
                    // Added to the back stack so back pops the trim panel; the manager's failures
                    // are caught and reported.
                    fmt.replace(R.id.full_fl, trimFrag);
                    fmt.addToBackStack(null);
                    fmt.commit();
                    curFrag =   trimFrag;
                } catch (Exception e) {
                    e.printStackTrace();
                    reportException(e);
                }
            }
        }
    }

    @Override
    public List<TimedOverlayClip> getTexts() {
        return mSurfaceView.getTextOverlays();
    }

    @Override
    public List<TimedOverlayItem> getStickers() {
        return mSurfaceView.getStickerOverlays();
    }

    /**
     * Marks the chosen music as video audio when its path equals any part's audio path, so the
     * music panel can treat it differently from an outside track.
     */
    @Override
    public void onMusicAdd(String path) {
        String[] partAudioPaths = getAudioPaths();
        boolean isVideo = false;
        if (partAudioPaths != null) {
            for (String partAudioPath : partAudioPaths) {
                if (path.equals(partAudioPath)) {
                    isVideo = true;
                }
            }
        }
        ((FragmentCollageMusic) musicFrag).setVideo(isVideo);
        super.onMusicAdd(path);
    }

    /**
     * Plays a part in a dialog at its stored volume, starting from its trim start; playback starts
     * only after the seek finishes, so the first frame shown is the trimmed one.
     */
    private void playVideo(MediaItem item) {
        if (null == item) {
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_play_video);
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            dialog.getWindow().setAttributes(lp);
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        final VideoView vv = dialog.findViewById(R.id.play_vv);
        if (vv != null) {
            final String path = item.getPath();
            final int startTime = item.getTrimStart();
            final float volume = item.getVolume();
            vv.setVideoURI(Uri.parse(path));
            vv.setOnPreparedListener(mp -> {
                mp.setVolume(volume, volume);
                vv.seekTo(startTime);
                mp.setOnSeekCompleteListener(player -> vv.start());
            });
        }
    }

    /**
     * Shows the output length as seconds and tenths: mode 2 uses the longest part, other modes the
     * sum.
     */
    private void updateTitle() {
        boolean isMax = videoPlayFrag.getVideoPlayMode() == 2;
        int outDuration = 0;
        if (mSurfaceView != null && mSurfaceView.getOverlays() != null) {
            List<BaseOverlay> overlays = mSurfaceView.getOverlays();
            for (BaseOverlay baseItem : overlays) {
                MediaItem item = (MediaItem) baseItem;
                if (isMax) {
                    if (item.getDuration() > outDuration) {
                        outDuration = item.getDuration();
                    }
                } else {
                    outDuration += item.getDuration();
                }
            }
        }
        // Example: parts of 4,500 and 7,250 ms give 7250 and "7.2 s" in mode 2, or 11750 and "11.7
        // s" otherwise, since 11750 % 1000 / 100 is 7.
        int seconds = outDuration / 1000;
        int tenths = outDuration % 1000 / 100;
        actionTv.setText(seconds + "." + tenths + " s");
    }
}
