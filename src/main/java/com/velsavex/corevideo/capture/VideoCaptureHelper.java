/*
 * Records a video as a series of press-and-hold segments, each written to its own file, and joins
 * them when the user saves. A touch listener on the capture button starts a segment once a press
 * outlasts the system long-press timeout, and stops it on release. The camera view's stop callback
 * then stores the segment's length and puts a mark on the segmented bar. While a segment runs,
 * progressRunnable advances the bar every 16 ms against a 30 s cap. segmentDurations, recording,
 * stopPending and recordFailed are shared by the touch path, that runnable and the record
 * callbacks. Cancel drops the last segment, and save concatenates the kept ones into outputPath.
 */
package com.velsavex.corevideo.capture;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.base.BaseCameraActivity;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.capture.base.CameraVideoHelper;
import com.velsavex.corevideo.camera.RecordedPathsView;
import com.velsavex.corevideo.storage.MediaUtils;
import com.velsavex.corevideo.view.progress.VideoProgressLayout;
import com.xcsz.module.base.log.Logger;
import com.xcsz.module.base.ui.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Support tap and hold to record video
 */
public class VideoCaptureHelper extends CameraVideoHelper implements View.OnTouchListener {
    /**
     * Shown between segments when at least one is kept; hidden while recording, after a failure,
     * after a save and once the last segment is deleted.
     */
    private View captureLayout;

    private VideoProgressLayout progressLayout;

    private boolean recording; // recording
    private long segmentStartMillis; // start timestamp of the last recording

    /**
     * Set by onRecordError and cleared only when startLongPress begins the next segment.
     */
    private boolean recordFailed = false;
    /**
     * Set when a hold ends before the total reaches 1000 ms. While it is set, onTouch swallows
     * every event and progressRunnable performs the stop.
     */
    private boolean stopPending = false;
    private List<Integer> segmentDurations = new LinkedList<>(); // store durations (millis) of segmented recording

    private boolean longPressed;
    private long longPressTimeout;
    /**
     * Time of the last accepted ACTION_DOWN, used to reject a new press that comes within 1000 ms
     * of it.
     */
    private long lastTouchMillis;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this helper; only
     * progressRunnable is posted to it.
     */
    private Handler handler = new Handler();

    public VideoCaptureHelper(BaseCameraActivity activity) {
        super(activity);

        this.captureLayout = activity.findViewById(R.id.capture_ll);

        // A press must last this long before recording begins, so a quick tap only shows a hint.
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    /**
     * Left empty so that the base class's tap-to-toggle never runs; recording is driven only by
     * onTouch.
     */
    @Override
    public void onCaptureClick() {
    }

    private void showCaptureLayout() {
        captureLayout.setVisibility(View.VISIBLE);
    }

    private void hideCaptureLayout() {
        captureLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onRecordStart() {
        Logger.debug("CameraBaseHelper", "onRecordStart");
    }

    @Override
    protected void onRecordError() {
        Logger.debug("CameraBaseHelper", "onRecordError");
        recordFailed = true;
        recording = false;
        // no stop is left to wait for
        stopPending = false;
        // A failed recording throws away the whole take: all durations and bar segments are
        // cleared, not just the current one. recordFailed stays set until the next start, which
        // makes onTouch ignore the release of a long press.
        handler.removeCallbacks(progressRunnable);

        segmentDurations.clear();
        hideCaptureLayout();
        progressLayout.segmentBar.clearMarks();
    }

    /**
     * Replaces the base stop handling without calling it, so a finished segment is neither shared
     * nor reported; only saveRecording reports a video.
     */
    @Override
    protected void onRecordStop() {
        Logger.debug("CameraBaseHelper", "onRecordStop");

        // Measured from when startLongPress asked the view to record, not from the start callback,
        // so each length includes any start delay. Example: kept segments of 4000 and 3500 ms give
        // a total of 7500 and a mark at 0.25 of the bar.
        int duration = (int) (System.currentTimeMillis() - segmentStartMillis);
        segmentDurations.add(duration);
        int totalRecordDuration = getTotalDuration(); // millisecond

        // the maximum recording length is 30 seconds
        progressLayout.segmentBar.addMark(totalRecordDuration / 30000f);
        showCaptureLayout();
        // Ends the progress loop if it is still posted, for example when the stop came from
        // endLongPress.
        handler.removeCallbacks(progressRunnable);
    }


    private String createOutputFile() {
        // The segment is a temp file named by the current millis; Save joins the segments into
        // the output. If creation fails it is only logged, and the path is still returned.
        final File outputFile = FileNameUtil.getFile(System.currentTimeMillis() + ".mp4");
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return outputFile.getAbsolutePath();
    }

    @Override
    public void onButtonClick(int id) {

        if (id == R.id.capture_save) {
            saveRecording();
        } else if (id == R.id.capture_cancel) {
            deleteLastSegment();
        } else {
            super.onButtonClick(id);
        }
    }

    /**
     * The view's recordings, the bar marks and segmentDurations are removed together, so the nth
     * entry of each keeps matching. Example: durations 3000 and 5000 leave 3000 after a delete,
     * and the progress becomes 0.1. With nothing recorded, only the layout's visibility is
     * updated.
     */
    private void deleteLastSegment() {
        Logger.debug("CameraBaseHelper", "deleteLastSegment() mSegDurations.size:" + segmentDurations.size());
        if (segmentDurations.size() > 0) {
            ((RecordedPathsView) cameraView).deleteLastRecording();

            progressLayout.segmentBar.removeLastMark();
            segmentDurations.remove(segmentDurations.size() - 1);
            int totalRecordDuration = getTotalDuration(); // millisecond
            updateProgress(totalRecordDuration / 30000f);
        }
        if (segmentDurations.size() > 0) {
            showCaptureLayout();
        } else {
            hideCaptureLayout();
        }
    }

    /**
     * Sum of the kept segment lengths in ms; 0 when there are none.
     */
    private int getTotalDuration() {
        int duration = 0;
        for (Integer d : segmentDurations) {
            duration += d;
        }
        return duration;
    }

    private void updateProgress(float progress) {
        progressLayout.setProgress(progress);
    }

    /**
     * Does nothing when the view holds no paths. If concatenation throws, the durations, marks and
     * paths stay as they were, so save can be pressed again.
     */
    private void saveRecording() {
        RecordedPathsView recordedPathsView = (RecordedPathsView) cameraView;
        List<String> videoPaths = recordedPathsView.getVideoPaths();
        int size = videoPaths.size();
        if (size > 0) {
            try {
                MediaUtils.concatVideos(videoPaths, outputPath);
                // the take is cleared only once it is saved
                segmentDurations.clear();
                hideCaptureLayout();
                progressLayout.segmentBar.clearMarks();
                videoPaths.clear();


                if (!returnResult) {
                    onVideoCreated(outputPath);
                    // the next take is saved under a new name
                    outputPath = new File(new File(outputPath).getParentFile(), FileNameUtil.generateName() + ".mp4").getAbsolutePath();
                } else {
                    Intent intent = new Intent();
                    // The caller reads the saved file's path from this extra.
                    intent.putExtra("INTENT_OUT_PATH", outputPath);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                ToastUtil.show(activity, "The video could not be saved, please try again.");
            }
        }
    }


    @Override
    protected void createCameraView() {
        // Every RecordedPathsView cast in this class depends on this view being created here
        // instead of the base CameraRecordView.
        this.cameraView = new RecordedPathsView(this.activity, this, this.previewView);
    }


    @Override
    protected void initViews() {
        super.initViews();

        progressLayout = activity.findViewById(R.id.video_progress_layout);
        activity.runOnUiThread(() -> {
            progressLayout.setMax(1000);
            progressLayout.setProgress(0f);
        });

        // Replaces taps with press-and-hold as the way to record.
        captureButton.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ignore touches while waiting for the minimum length before stopping
        if (stopPending) {
            return true;
        }

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                long currentTimeMillis = System.currentTimeMillis();
                // Example: after a press accepted at t=0, a press at t=700 is rejected without
                // updating lastTouchMillis, so a press at t=1100 is accepted.
                if (currentTimeMillis - lastTouchMillis < 1000) {
                    return false;
                }
                lastTouchMillis = currentTimeMillis;
                longPressed = false;
                // Recording starts only if the finger is still down when this fires; an earlier
                // release removes it.
                v.postDelayed(longPressRunnable, longPressTimeout);

                // Consuming the down lets the up or cancel of the same gesture reach this
                // listener.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After a failure only a tap's pending long press still needs removing.
                if (!recordFailed || !longPressed) {

                    if (longPressed) {
                        // Example: if the first segment is released 600 ms after it started, the
                        // total is below 1000. The button stays pressed, and progressRunnable
                        // stops the segment about 400 ms later.
                        stopPending = !isLongEnough();

                        if (!stopPending) {
                            v.setPressed(false);
                            endLongPress();
                        }
                    } else {
                        v.removeCallbacks(longPressRunnable);
                        ToastUtil.show(activity, "Press and Hold to record.");
                    }
                }
                break;
            default:
        }

        return false;
    }


    /**
     * Counts the kept durations plus the running segment. Returns false when no segment start time
     * has been set yet.
     */
    private boolean isLongEnough() {
        Logger.debug("CameraBaseHelper", "onTouchUp()");

        if (segmentStartMillis == 0) {
            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();
        return getTotalDuration() + (currentTimeMillis - segmentStartMillis) >= 1000;
    }


    private Runnable longPressRunnable = () -> {
        longPressed = true;
        startLongPress();
    };

    /**
     * Refuses with a centered toast once the kept total reaches 30000 ms. Otherwise it starts a
     * segment only if none is running, and clears both flags so it begins with no pending stop or
     * failure.
     */
    private void startLongPress() {
        Logger.debug("CameraBaseHelper", "triggerLongTouchStart() mIsRecording:" + recording);

        float totalProgress = (getTotalDuration()) / 30000f;

        if (totalProgress >= 1) {
            Toast toast = Toast.makeText(activity, "You have recorded to max length.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            if (!recording) {
                recording = true;

                RecordedPathsView pathsView = (RecordedPathsView) cameraView;
                pathsView.processVideo(createOutputFile());
                // Both the live progress and the stored duration of this segment count from here.
                segmentStartMillis = System.currentTimeMillis();
                handler.post(progressRunnable);
                hideCaptureLayout();
                stopPending = false;
                recordFailed = false;
            }
        }
    }

    private void endLongPress() {
        Logger.debug("CameraBaseHelper", "triggerLongTouchEnd() mIsRecording:" + recording);
        // recording is cleared here. The segment's duration is added later, when the stop
        // callback reaches onRecordStop.
        if (recording) {
            RecordedPathsView pathsView = (RecordedPathsView) cameraView;

            pathsView.stopRecord();
            recording = false;
        }
    }

    /**
     * While recording is set, this reposts itself every 16 ms to advance the progress bar. It
     * also performs a deferred stop or stops at the 30 s cap.
     */
    private Runnable progressRunnable = () -> {
        Logger.debug("CameraBaseHelper", "mIsRecording:" + recording);
        if (!recording) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();

        long recordedTotal = getTotalDuration();

        // Example: 6000 ms kept plus 1500 ms into the current segment gives 7500, which is a
        // progress of 0.25.
        float progress = (currentTimeMillis - segmentStartMillis) + recordedTotal;
        progress /= 30000f;

        Logger.debug("CameraBaseHelper", "progress:" + progress);

        RecordedPathsView pathsView = (RecordedPathsView) cameraView;

        // A deferred stop fires on the first tick where the total reaches 1000 ms. Clearing
        // recording ends this loop.
        if (stopPending && ((currentTimeMillis - segmentStartMillis) + recordedTotal >= 1000)) {
            recording = false;
            stopPending = false;
            pathsView.stopRecord();
        } else {
            // At the cap, clearing recording ends the loop. The bar keeps its last value until
            // onRecordStop adds the mark.
            if (progress >= 1) {
                recording = false;
                pathsView.stopRecord();
            } else {
                updateProgress(progress);
                handler.postDelayed(this.progressRunnable, 16);
            }
        }
    };
}
