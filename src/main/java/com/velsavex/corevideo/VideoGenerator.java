/*
 * Starts an export service once, then mirrors its status on a screen that can also be reopened
 * from the service's notification. A Messenger wrapping StatusHandler goes to the service in an
 * ACTION_CONNECT intent; its messages arrive on the main thread and reach updateStatus.
 * updateStatus stores the last status, which isRunning reads to decide whether onCreate connects
 * and onDestroy disconnects. Every command to the service is a startService intent carrying an
 * action string.
 */
package com.velsavex.corevideo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.videolib.VideoPlayerActivity;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * Client of the export services (service.BaseVideoService): starts the service named by
 * INTENT_SERVICE_CLASS with all extras, follows its status through a Messenger, and offers
 * cancel while it runs and done/play once the video is ready.
 */
public class VideoGenerator extends AppCompatActivity {
    private static final String TAG = "VideoGenerator";

    /**
     * Static with a WeakReference, so queued messages do not keep a destroyed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    static class StatusHandler extends Handler {
        private final WeakReference<VideoGenerator> activity;

        StatusHandler(VideoGenerator activity) {
            super(Looper.getMainLooper());
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // what is the service status, arg1 the progress 0..100, obj the error text or null.
            if (activity.get() != null)
                activity.get().updateStatus(msg.what, msg.arg1, (String) msg.obj);
        }
    }

    ProgressBar playPb;
    /**
     * At most one animation timer exists; stopTimer cancels it before a new one starts and when
     * the job ends.
     */
    Timer mTimer;
    private TextView statusTv;
    private View cancelBtn;
    private View doneLl;

    private Class<?> serviceClass;
    private String outputPath;
    private Messenger messenger;
    // 0 idle, 1 started, 2 processing, 4 cancelled, 5 done, -1 error (as the service reports it)
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_generator);
        statusTv = findViewById(R.id.generator_status_tv);
        playPb = findViewById(R.id.generator_pb);
        cancelBtn = findViewById(R.id.generator_cancel);
        doneLl = findViewById(R.id.generator_done_ll);

        Intent intent = getIntent();
        // The service class travels as a Serializable Class object and is reused for every later
        // command intent.
        serviceClass = (Class<?>) intent.getSerializableExtra("INTENT_SERVICE_CLASS");
        outputPath = intent.getStringExtra("INTENT_OUT_PATH");
        messenger = new Messenger(new StatusHandler(this));

        // Opened from the service's notification, the job is already running or finished.
        boolean fromNoti = intent.getBooleanExtra("INTENT_FROM_NOTI", false);
        // A job opened from the notification starts from the status it carries; otherwise it
        // starts from 0.
        int initStatus = fromNoti ? intent.getIntExtra("INTENT_SERVICE_STATUS", 0) : 0;
        Logger.log(TAG, "onCreate() service:" + serviceClass + " fromNoti:" + fromNoti + " status:" + initStatus);
        // The job starts only on a first creation; after a configuration change savedInstanceState
        // is non-null, so the running service is reconnected instead of started again.
        if (!fromNoti && savedInstanceState == null) {
            Intent startIntent = new Intent(this, serviceClass);
            startIntent.setAction("ACTION_START");
            // All of the caller's extras are copied, so paths, interval and indexes reach the
            // service unchanged.
            startIntent.putExtras(intent);
            startService(startIntent);
        }
        // A job reopened as finished shows a full bar; every other status starts at 0.
        updateStatus(initStatus, initStatus == 5 ? 100 : 0, null);
        // The Messenger is sent on every creation, since each new activity instance has a new
        // handler.
        if (isRunning()) {
            sendToService("ACTION_CONNECT");
        }
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        // A finished service has stopped itself; only a running one is told that the client left.
        if (isRunning()) {
            sendToService("ACTION_DISCONNECT");
        }
        super.onDestroy();
    }

    public void onBtnClick(View v) {
        int id = v.getId();
        if (id == R.id.generator_cancel) {
            sendToService("ACTION_CANCEL");
        } else if (id == R.id.generator_done) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DONE_TO_FINISH", true);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.generator_play) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("INTENT_FILE", new File(outputPath));
            startActivity(intent);
        }
    }

    /**
     * Statuses 0, 1 and 2, and any code not listed, count as running.
     */
    private boolean isRunning() {
        return status != 5 && status != 4 && status != -1;
    }

    private void sendToService(String action) {
        Intent intent = new Intent(this, serviceClass);
        intent.setAction(action);
        if (action.equals("ACTION_CONNECT")) {
            intent.putExtra("INTENT_MESSENGER", messenger);
        }
        // Commands are delivered through startService, not a binding.
        startService(intent);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Called from StatusHandler on the main thread and once from onCreate; the screen is set from
     * the new status alone.
     */
    void updateStatus(int newStatus, int progress, String error) {
        status = newStatus;
        switch (newStatus) {
            case 2:
                statusTv.setText("Processing " + progress + "%");
                // The bar moves up to the reported progress one step per tick.
                if (progress > playPb.getProgress()) {
                    stopTimer();
                    mTimer = new Timer();
                    // Example: bar at 30, report 45: the old timer is cancelled and
                    // ProgressTimerTask gets this activity, step 1 and target 45, run every 50 ms
                    // from now; a report at or below the bar changes only the text.
                    mTimer.schedule(new ProgressTimerTask(this, 1, progress), 0, 50);
                }
                break;
            case 5:
                stopTimer();
                playPb.setProgress(playPb.getMax());
                statusTv.setText("Video saved: " + outputPath);
                cancelBtn.setVisibility(View.GONE);
                doneLl.setVisibility(View.VISIBLE);
                break;
            case 4:
                stopTimer();
                // A cancelled job closes the screen without setting a result.
                finish();
                break;
            case -1:
                stopTimer();
                // The service's error text is shown when present; the done buttons stay hidden.
                statusTv.setText(error != null ? error : "Error to process the video.");
                cancelBtn.setVisibility(View.GONE);
                break;
            default:
                // Status 0, 1 and any unknown code show the preparing text.
                statusTv.setText("Preparing...");
                break;
        }
    }
}
