package com.velsavex.corephoto.helper.camera;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.base.BaseCameraActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.view.BaseCameraView;
import com.velsavex.corephoto.support.EffectsHelper;
import com.velsavex.corephoto.support.effect.EffectFactory;

import java.util.List;
import java.util.Random;

/**
 * Drives a camera screen: builds the camera view and the preview, the toolbar and the buttons,
 * and routes every click through handleClick. The screen calls setup() once its layout is set
 * and the helper is constructed.
 */
public abstract class CameraBaseHelper {
    protected BaseCameraActivity activity;
    protected BaseCameraView cameraView;
    protected View previewView;
    protected View rootView;
    protected RelativeLayout contentLayout;
    protected float editorRatio = 1f;
    /**
     * The log handed to the preview surface.
     */
    protected StringBuilder renderLog = new StringBuilder();
    protected Toolbar toolbar;
    protected View toolbarView;
    protected Drawable selectedBorder;
    protected int primaryColor;
    protected List<CollageLayout> layouts, filters, currentOperations;
    protected CollageLayout currentLayout, currentFilter;
    /**
     * 1: the current operations are layouts.
     */
    protected int operationType;
    protected String outputPath;
    /**
     * Whether the result goes back to the caller (INTENT_DONE_TO_FINISH) instead of staying here.
     */
    protected boolean returnResult;

    private final Random random = new Random();

    public CameraBaseHelper(BaseCameraActivity activity) {
        this.activity = activity;
        rootView = activity.findViewById(R.id.capture_root);
        contentLayout = activity.findViewById(R.id.content_rl);
        toolbar = activity.findViewById(R.id.toolbar);
        returnResult = activity.getIntent().getBooleanExtra("INTENT_DONE_TO_FINISH", false);
    }

    /**
     * Runs once after construction, so subclass fields set in their constructors are ready.
     */
    public void setup() {
        createPreviewView();
        createCameraView();
        if (previewView == null) {
            previewView = cameraView;
        }
        initViews();
        initToolbar();
        setupActionBar();
        for (View view : new View[]{activity.findViewById(R.id.camera_capture_ib), activity.findViewById(R.id.capture_save),
                activity.findViewById(R.id.capture_cancel), toolbarView.findViewById(R.id.camera_switch_btn),
                toolbarView.findViewById(R.id.camera_quit)}) {
            view.setOnClickListener(v -> handleClick(v.getId()));
        }
        adjustLayout();
        addPreviewView();
        initHelper();
    }

    protected abstract void createCameraView();

    /**
     * A helper may make a separate preview that the camera view is shown in; by default the camera
     * view is the preview.
     */
    protected void createPreviewView() {
    }

    protected void addPreviewView() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.addView(previewView, 0, layoutParams);
    }

    protected void initViews() {
        layouts = EffectFactory.getLayouts(1);
        filters = EffectsHelper.loadEffects(false, false);
    }

    protected void initToolbar() {
        activity.setSupportActionBar(toolbar);
    }

    protected void setupActionBar() {
    }

    protected void adjustLayout() {
    }

    protected void initHelper() {
    }

    public void onResume() {
        cameraView.onResume();
    }

    public void onPause() {
        cameraView.onPause();
    }

    /**
     * The capture button starts or stops a capture; every other id goes to onButtonClick.
     */
    public void handleClick(int id) {
        if (id == R.id.camera_capture_ib) {
            onCaptureClick();
        } else {
            onButtonClick(id);
        }
    }

    public abstract void onCaptureClick();

    public void onButtonClick(int id) {
        if (id == R.id.camera_switch_btn) {
            cameraView.switchCamera();
            updateFlashButton();
        } else if (id == R.id.camera_quit) {
            activity.finish();
        }
    }

    public void updateFlashButton() {
    }

    public void onOperationSelected(int index) {
        applyOperation();
    }

    public void onOperationLongClick(int index) {
    }

    public void randomize() {
        currentFilter = pickRandom(filters);
        applyOperation();
    }

    public void applyOperation() {
        cameraView.setOperation(currentFilter);
    }

    /**
     * No operation list is shown, so there is no selection to clear.
     */
    protected void clearSelection() {
    }

    /**
     * A random item of a randomly chosen list.
     */
    protected CollageLayout pickRandom(List<CollageLayout>... lists) {
        List<CollageLayout> list = lists[random.nextInt(lists.length)];
        return list.get(random.nextInt(list.size()));
    }

    /**
     * The capture button stays disabled while the recorder starts or stops.
     */
    public void showBusyLayer() {
        activity.findViewById(R.id.camera_capture_ib).setEnabled(false);
    }

    public void hideBusyLayer() {
        activity.findViewById(R.id.camera_capture_ib).setEnabled(true);
    }

    /**
     * The camera view opens the camera itself once its surface exists.
     */
    public void onViewReady() {
    }

    public void onImageReady(Bitmap bitmap) {
    }

    public void onSurfaceChanged(boolean first) {
    }

    public void onSurfaceCreated() {
    }

    public void onOverlayMove(BaseOverlay overlay) {
    }

    public void onOverlaySelect(BaseOverlay overlay) {
    }

    public void onOverlayRemoved(BaseOverlay overlay) {
    }
}
