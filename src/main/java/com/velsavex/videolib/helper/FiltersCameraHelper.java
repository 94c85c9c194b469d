/*
 * Builds the filter camera on top of CameraBaseHelper: a CameraRecordView preview, a scrollable
 * row of buttons that switch filters, and a trimmed capture toolbar. A capture runs on the GL
 * thread once the surface exists. It draws the filtered frame, reads it back, flips it upright,
 * saves it as a JPEG and then reports the saved path on the UI thread.
 */
package com.velsavex.videolib.helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsavex.corephoto.FiltersCameraActivity;
import com.velsavex.corephoto.R;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.helper.camera.CameraBaseHelper;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.camera.CameraRecordView;
import com.xcsz.module.base.ui.ToastUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The filter camera: a row of the filters under the preview; the capture button reads the
 * filtered frame back from GL and saves it as a JPEG in the output folder.
 */
public class FiltersCameraHelper extends CameraBaseHelper implements EditorCallback {
    /**
     * Set by onSurfaceCreated and read by onCaptureClick; volatile makes the write visible across
     * threads.
     */
    private volatile boolean surfaceCreated;

    public FiltersCameraHelper(FiltersCameraActivity activity) {
        super(activity);
    }

    @Override
    protected void createCameraView() {
        cameraView = new CameraRecordView(activity, this, previewView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The first filter is active until a button is pressed; filters must not be empty.
        currentFilter = filters.get(0);
        currentOperations = filters;
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < filters.size(); i++) {
            // Copy of the loop counter that the click lambda can capture.
            int index = i;
            Button button = new Button(activity);
            button.setText(filters.get(i).getName());
            button.setOnClickListener(v -> onOperationSelected(index));
            row.addView(button);
        }
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.addView(row);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the filter row to the bottom of the content area, over the preview.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(scrollView, params);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        toolbarView = activity.getLayoutInflater().inflate(R.layout.toolbar_camera_capture, new LinearLayout(activity), false);
        toolbar.addView(toolbarView);
        // The photo camera shows no timer, flash, self-timer or settings controls.
        toolbarView.findViewById(R.id.timer_tv).setVisibility(View.GONE);
        toolbarView.findViewById(R.id.flash_mode_btn).setVisibility(View.GONE);
        toolbarView.findViewById(R.id.self_timer_btn).setVisibility(View.GONE);
        toolbarView.findViewById(R.id.camera_settings_btn).setVisibility(View.GONE);
    }

    @Override
    protected void initHelper() {
        applyOperation();
    }

    @Override
    public void onOperationSelected(int index) {
        // Set before the base call runs, so it sees the newly chosen filter.
        currentFilter = currentOperations.get(index);
        super.onOperationSelected(index);
    }

    @Override
    public void onSurfaceCreated() {
        surfaceCreated = true;
    }

    /**
     * On the GL thread: draws the current frame and reads it (rows bottom-up) into a bitmap. Before
     * the surface (and the filter) exists there is nothing to read.
     */
    @Override
    public void onCaptureClick() {
        if (!surfaceCreated) {
            return;
        }
        showBusyLayer();
        cameraView.queueEvent(() -> {
            int w = cameraView.getWidth();
            int h = cameraView.getHeight();
            cameraView.drawContent();
            // Four bytes per RGBA pixel; a 1080×1920 view needs 8,294,400 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            // GL reads from the bottom-left corner, so the first row in the buffer is the bottom
            // of the image.
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(buffer);
            Matrix flip = new Matrix();
            // A vertical flip puts the top row first, as Bitmap expects.
            flip.preScale(1, -1);
            onImageReady(Bitmap.createBitmap(frame, 0, 0, w, h, flip, false));
        });
    }

    @Override
    public void onImageReady(Bitmap bitmap) {
        // Runs on the calling thread, the GL thread for a capture, so the save does not block the
        // UI thread.
        File file = FileNameUtil.saveOutputJpeg(bitmap, true);
        activity.runOnUiThread(() -> {
            // The busy layer shown in onCaptureClick is removed only after the file is written.
            hideBusyLayer();
            ToastUtil.show(activity, activity.getString(R.string.editor_saved, file.getPath()));
        });
    }

    /**
     * The photo camera does not record.
     */
    @Override
    public void onRecordChange(int status) {
    }
}
