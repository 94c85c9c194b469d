/*
 * Controls tap-to-record video: the first tap asks the camera view to record to outputPath, the
 * next asks it to stop, and each request shows a busy layer. The view reports status through
 * onRecordChange, which on the UI thread hides the busy layer and dispatches to onRecordStart,
 * onRecordStop or onRecordError. Subclasses override those hooks and onVideoCreated. While
 * recording, a Timer refreshes a toolbar timer text every 100 ms; on stop, the file at outputPath
 * is shared and then reported. The layout and filter choices reach the camera view through
 * applyOperation.
 */
package com.velsavex.corevideo.capture.base;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsavex.corephoto.base.BaseCameraActivity;
import com.velsavex.corephoto.helper.camera.CameraBaseHelper;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.camera.CameraRecordView;
import com.velsavex.corevideo.storage.VideoHelper;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Control video capture, tap to start and tap again to stop recording.
 */
public class CameraVideoHelper extends CameraBaseHelper implements EditorCallback {

    /**
     * Protected so that a subclass can attach its own touch handling, as the press-and-hold helper
     * does.
     */
    protected ImageButton captureButton;

    private ImageButton switchButton;
    private ImageButton quitButton;
    private TextView timerText;

    private Timer timer;
    private long elapsedMillis;
    /**
     * Tracks only the tap toggle. It is set when a request is made, not on the view's
     * confirmation, and cleared by a failure status.
     */
    private boolean recording;

    public CameraVideoHelper(BaseCameraActivity activity) {
        super(activity);
    }

    @Override
    protected void createCameraView() {
        cameraView = new CameraRecordView(activity, this, previewView);
    }


    @Override
    protected void initViews() {
        super.initViews();

        selectedBorder = activity.getResources().getDrawable(R.drawable.border_selected_video_op);
        primaryColor = activity.getResources().getColor(R.color.colorPrimary);

        captureButton = activity.findViewById(R.id.camera_capture_ib);

        // Requires both lists to hold at least one entry.
        currentLayout = layouts.get(0);
        currentFilter = filters.get(0);

        // set output path
        outputPath = new File(VideoHelper.getCachedInstance().getCacheFile(), FileNameUtil.generateName() + ".mp4").getAbsolutePath();
    }


    @Override
    protected void initToolbar() {
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbar.setContentInsetsAbsolute(0, 0);

        toolbarView = activity.getLayoutInflater().inflate(R.layout.toolbar_camera_capture, new LinearLayout(activity), false);
        toolbar.addView(toolbarView);
        switchButton = toolbarView.findViewById(R.id.camera_switch_btn);
        quitButton = toolbarView.findViewById(R.id.camera_quit);
        timerText = toolbarView.findViewById(R.id.timer_tv);
        // Stays hidden until a recording starts.
        timerText.setVisibility(View.GONE);


        // disable some functionalities
        toolbarView.findViewById(R.id.flash_mode_btn).setVisibility(View.GONE);
        toolbarView.findViewById(R.id.self_timer_btn).setVisibility(View.GONE);
        toolbarView.findViewById(R.id.camera_settings_btn).setVisibility(View.GONE);
    }


    @Override
    public void onButtonClick(int id) {

        // These ids are swallowed so that the base helper takes no action for them.
        if (id == R.id.camera_r1_btn || id == R.id.camera_resolution_btn) {
            // not supported for video capture
        } else {
            super.onButtonClick(id);
        }
    }

    @Override
    public void onOperationSelected(int i) {
        CollageLayout collageLayout = currentOperations.get(i);

        // Only for operationType 1 does the chosen entry become the current layout; the base call
        // handles the rest.
        if (operationType == 1) {
            currentLayout = collageLayout;
        }

        super.onOperationSelected(i);
    }

    @Override
    public void randomize() {
        clearSelection();
        // The selection is cleared first, then a layout and a filter are picked independently and
        // sent to the view together.
        currentLayout = pickRandom(new List[]{layouts});
        currentFilter = pickRandom(new List[]{filters});
        applyOperation();
    }

    @Override
    public void applyOperation() {
        cameraView.setOperation(currentLayout, currentFilter);
    }

    @Override
    public void onOperationLongClick(int i) {

    }

    @Override
    public void onCaptureClick() {
        // Depends only on the local flag, so a tap during a pending start still sends a stop.
        if (!recording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        ((CameraRecordView) cameraView).processVideo(outputPath);

        showBusyLayer();
        recording = true;
    }

    protected void stopRecording() {
        ((CameraRecordView) cameraView).stopRecord();

        showBusyLayer();
        recording = false;
    }


    @Override
    public void onRecordChange(int status) {
        Logger.debug("CameraBaseHelper", "onRecordChange() status:" + status);
        // The hooks run on the UI thread whichever thread reports the status.
        activity.runOnUiThread(() -> {

            hideBusyLayer();
            // Any status other than 2, 3 or 4 only hides the busy layer.
            switch (status) {
                case 2: // recording started
                    onRecordStart();
                    break;
                case 4: // recording stopped
                    onRecordStop();
                    break;
                case 3: // recording failed
                    recording = false;
                    onRecordError();
                    break;
            }
        });
    }

    /**
     * By default a failure is handled as a stop: controls are restored and outputPath is still
     * shared and reported.
     */
    protected void onRecordError() {
        onRecordStop();
    }

    protected void onRecordStart() {
        captureButton.setImageResource(R.drawable.record_stop);
        if (quitButton != null) {
            quitButton.setVisibility(View.GONE);
        }
        if (switchButton != null) {
            switchButton.setVisibility(View.GONE);
        }

        if (timerText != null) {
            timerText.setVisibility(View.VISIBLE);

            // A new Timer is made on each start. elapsedMillis counts 100 ms ticks, not clock
            // time.
            timer = new Timer();
            elapsedMillis = 0;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, which is why the text update is posted to
                    // the UI thread.
                    elapsedMillis += 100;

                    // Seconds with two digits and one digit of tenths. For example, 12300 ms
                    // shows "12.3 s", and the first tick shows "00.1 s".
                    activity.runOnUiThread(() -> timerText.setText(String.format("%02d.%d s", elapsedMillis / 1000, (elapsedMillis % 1000) / 100)));
                }
            }, 0, 100);
        }
    }

    protected void onRecordStop() {
        captureButton.setImageResource(R.drawable.btn_capture);
        if (switchButton != null) {
            switchButton.setVisibility(View.VISIBLE);
        }
        if (quitButton != null) {
            quitButton.setVisibility(View.VISIBLE);
        }

        if (timerText != null) {
            timerText.setVisibility(View.GONE);
            // Guards a stop that arrives before any timer was started.
            if (timer != null) {
                timer.cancel();
            }
        }

        // The file is shared before onVideoCreated is called.
        shareVideo(outputPath);
        onVideoCreated(outputPath);
    }

    /**
     * Hook for subclasses, called with the path of a finished video; empty here.
     */
    protected void onVideoCreated(String videoPath) {

    }

    protected void shareVideo(String filePath) {
        FileNameUtil.shareFile(activity, filePath);
    }


    @Override
    public void updateFlashButton() {
        // Keeps the flash button hidden whenever the base asks for a refresh; skipped before the
        // toolbar is inflated.
        if (toolbarView != null) {
            toolbarView.findViewById(R.id.flash_mode_btn).setVisibility(View.GONE);
        }
    }
}
