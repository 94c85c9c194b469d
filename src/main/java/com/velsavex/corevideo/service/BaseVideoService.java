/*
 * Runs one video-generation job per ACTION_START as a foreground service on its own worker thread;
 * subclasses supply the work through doProcess and finishProcess and the notification target
 * through getActivityClass. onStartCommand dispatches intent actions: connect and disconnect
 * register or drop a client Messenger, start creates a new executor and a thread running
 * runProcess, and cancel sets a flag and shuts the executor down. runProcess moves the shared
 * status field through started, processing and then done, error or cancelled. Its finally block
 * checks the output, posts a result notification, reports to the client, deletes a failed file and
 * stops the service.
 */
package com.velsavex.corevideo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.PermissionChecker;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.storage.MediaUtils;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseVideoService extends Service {
    /**
     * Diagnostic text that initParams and isOutputValid add to; logError sends all of it to
     * Crashlytics along with the exception.
     */
    protected StringBuilder logBuilder;

    // 0 idle, 1 started, 2 processing, 4 cancelled, 5 done, -1 error
    protected int status;
    /**
     * Percentage sent to the client as arg1 and shown in the notification bar with a maximum of
     * 100; nothing in this class assigns it.
     */
    protected int progress;
    /**
     * Set only for a failure that is not a cancel, or for an output that fails validation; sent to
     * the client as msg.obj.
     */
    protected String errorMessage;
    /**
     * Set by ACTION_CONNECT and cleared by ACTION_DISCONNECT and onDestroy; while null,
     * sendProcessStatus only updates the notification.
     */
    private Messenger clientMessenger;
    protected String outputPath;
    protected String audioPath;
    protected long audioStartUs;
    protected boolean audioRepeat;
    protected int videoWidth;
    protected int videoHeight;

    /**
     * Volatile because ACTION_CANCEL runs cancelProcessing on the main thread while the worker
     * thread uses the same reference; each ACTION_START replaces it with a new pool.
     */
    protected volatile ExecutorService executor;
    protected Thread workerThread;
    /**
     * Written on the main thread and read on the worker thread, where it decides whether a failure
     * becomes status 4 or -1.
     */
    private volatile boolean cancelled;
    /**
     * When true, no activity PendingIntent is attached to the progress notification and no result
     * notification is posted.
     */
    private boolean fromOtherApp;
    protected int progressScale;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Starts at 0, so the first progress update always passes the 500 ms check in
     * sendProcessStatus.
     */
    private long lastNotifyTime;

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String ensureNotificationChannel() {
        // Sound is turned off so that progress updates posted to this channel stay silent.
        String channelId = "loloapps";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                "Generating Video", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setSound(null, null);
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * The flag is set before shutdownNow, so an exception that the shutdown causes in doProcess is
     * already seen as a cancel. The worker thread itself is not interrupted; doProcess has to
     * notice the stopped executor for the job to end.
     */
    protected void cancelProcessing() {
        cancelled = true;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    protected void runProcess(Intent intent) {
        // ACTION_START cleared cancelled; clearing it again here would lose an early cancel.
        status = 1;
        sendProcessStatus();
        PowerManager.WakeLock wakeLock = null;
        try {
            // Held for the whole job and released in the finally block, whatever the outcome.
            wakeLock = acquireWakeLock();

            outputPath = intent.getStringExtra("INTENT_OUT_PATH");
            fromOtherApp = intent.getBooleanExtra("INTENT_FROM_OTHER_APP", false);
            // The foreground notification is posted before initParams can throw, so stopForeground
            // in the finally block always has a notification to remove.
            showForegroundNotification(outputPath);

            initParams(intent);
            status = 2;

            doProcess();

            Logger.log("BaseService", "broadCast() pOutputPath:" + outputPath);
            // The media scan runs before status becomes 5, so a scan failure sends the job down
            // the error path.
            FileNameUtil.scanFile(getApplicationContext(), outputPath);
            status = 5;
            executor.shutdownNow();
            Logger.log("BaseService", "Process done. curStatus:" + status);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // No errorMessage is set on this path, so the client receives -1 with whatever message
            // an earlier step left.
            status = cancelled ? 4 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            executor.shutdownNow();
            Logger.log("BaseService", "isTaskCancelled:" + cancelled);
            // Cancellation is checked first, so an exception caused by shutdownNow yields status 4
            // with no Crashlytics report.
            if (cancelled) {
                status = 4;
            } else {
                status = -1;
                errorMessage = e.getMessage();
                logError(e);
            }
        } finally {
            Logger.log("BaseService", "actionProcess finally. curStatus:" + status);
            finishProcess();
            // Success is final only after the output passes isOutputValid. A file that
            // fails the check is turned into status -1, and the block below then deletes it.
            if (status == 5) {
                if (!isOutputValid()) {
                    logError(new RuntimeException("Output video not valid."));
                    status = -1;
                    errorMessage = "Error to process, please check your device space size, make sure there are enough space to save the video";
                }
            }
            // The ongoing notification is removed before showResultNotification posts under the
            // same id 123.
            stopForeground(true);
            showResultNotification(outputPath);
            sendProcessStatus();
            // Covers cancel (4) and error (-1); for example, a cancelled job removes its partly
            // written output file.
            if (status != 5) {
                Logger.log("BaseService", "Error/Cancel to process, file to be deleted.");
                if (outputPath != null) {
                    File file = new File(outputPath);
                    if (file.exists()) {
                        if (file.delete()) {
                            Logger.log("BaseService", "The file is deleted.");
                        }
                    }
                }
            }
            releaseWakeLock(wakeLock);
            stopSelf();
        }
    }

    protected abstract void doProcess() throws Exception;

    /**
     * The written output holds a video.
     */
    protected boolean isOutputValid() {
        // MediaUtils writes its details to logBuilder, which logError then reports when the check
        // fails.
        return MediaUtils.isValidVideo(this, outputPath, logBuilder);
    }

    protected abstract void finishProcess();

    protected abstract Class<?> getActivityClass(int type);

    protected void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            Logger.log("BaseService", "lock's release()");
            wakeLock.release();
        } else {
            Logger.log("BaseService", "wakeLock not held");
        }
    }

    /**
     * Status 5 posts "Video Ready" and negative statuses post an error text, while a cancelled job
     * (4) posts nothing. Request code 0 with FLAG_UPDATE_CURRENT makes each PendingIntent replace
     * the extras of the previous one.
     */
    protected void showResultNotification(String outPath) {
        if (!fromOtherApp) {
            if (status == 5) {
                Intent intent = new Intent(this, getActivityClass(101));
                intent.putExtra("INTENT_SERVICE_CLASS", getClass());
                intent.putExtra("INTENT_OUT_PATH", outPath);
                intent.putExtra("INTENT_FROM_NOTI", true);
                intent.putExtra("INTENT_SERVICE_STATUS", 5);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentTitle(getString(R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setContentText("Video Ready")
                        .setProgress(0, 0, false).setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher);
                try {
                    notificationManager.notify(123,
                            notificationBuilder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    logError(e);
                }
            } else if (status < 0) {
                Intent intent = new Intent(this, getActivityClass(101));
                intent.putExtra("INTENT_SERVICE_CLASS", getClass());
                intent.putExtra("INTENT_OUT_PATH", outPath);
                intent.putExtra("INTENT_FROM_NOTI", true);
                intent.putExtra("INTENT_SERVICE_STATUS", status);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentTitle(getString(R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setContentText("Error to Process, please contact developer.")
                        .setProgress(0, 0, false).setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher);
                try {
                    notificationManager.notify(123,
                            notificationBuilder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    logError(e);
                }
            }
        }
    }

    protected void logError(Throwable throwable) {
        // The builder is never cleared, so every call reports all text logged earlier in this
        // service instance.
        logBuilder.append(" Message:").append(throwable.getMessage());
        Crashlytics.log(logBuilder.toString());
        Crashlytics.logException(throwable);
    }

    protected PowerManager.WakeLock acquireWakeLock(){
        // Returns null when no PowerManager is available; releaseWakeLock accepts that.
        PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (powerMgr != null) {
            wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyApp::MyWakelockTag");
            if (!wakeLock.isHeld()) {
                // The timeout is 30 * 60 * 1000 = 1,800,000 ms (30 minutes), after which the lock
                // is released even if the job is still running.
                wakeLock.acquire(30 * 60 * 1000L);
            }
        }
        return wakeLock;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logBuilder = new StringBuilder();
        logBuilder.append("BaseService").append(":");

        boolean isWriteGranted = PermissionChecker.hasWritePermission(this);
        logBuilder.append(" isWriteGranted:").append(isWriteGranted);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels only exist from API 26, so on older devices the empty id goes unused.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = ensureNotificationChannel();
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setChannelId(channelId);
        // Keeps the repeated progress updates under id 123 from sounding or vibrating each time.
        notificationBuilder.setOnlyAlertOnce(true);

        status = 0;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients get no binder; they exchange status through the Messenger passed with
        // ACTION_CONNECT.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("BaseService", " onStartCommand()");
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Logger.log("BaseService", "  Action:" + action);
            if (action.equals("ACTION_CONNECT")) {
                Bundle bundle = intent.getExtras();
                // The client Messenger comes from the connect intent's extras; sendProcessStatus
                // right after gives the client the current state at once.
                clientMessenger = (Messenger) bundle.get("INTENT_MESSENGER");
                sendProcessStatus();
            } else if (action.equals("ACTION_DISCONNECT")) {
                clientMessenger = null;
            } else if (action.equals("ACTION_START")) {
                // Reset before the new worker starts, so a cancel from an earlier job does not
                // mark this one as cancelled.
                cancelled = false;
                executor = Executors.newCachedThreadPool();
                // runProcess runs on a plain thread rather than in the executor, so shutdownNow
                // does not interrupt it.
                workerThread = new Thread(() -> runProcess(intent));
                workerThread.start();
            } else if (action.equals("ACTION_CANCEL")) {
                cancelProcessing();
            }
        }
        // The service is not restarted after the system kills it, so an interrupted job is not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.log("BaseService", "onDestroy().");
        clientMessenger = null;
        super.onDestroy();
    }

    protected void initParams(Intent intent)
            throws Exception {
        Logger.log("BaseService", "initParams()");
        logBuilder.append(" pOutputPath:").append(outputPath);
        // A failure here throws, which runProcess turns into status -1 with the message "Output
        // folder cannot write."
        boolean validFile = AssetUtils.canWriteFile(outputPath, logBuilder);
        logBuilder.append(" validFile:").append(validFile);
        if (!validFile) {
            throw new Exception("Output folder cannot write.");
        }

        audioPath = intent.getStringExtra("INTENT_AUDIO_PATH");
        // The extra is an int in ms, scaled by 1000, e.g. 3 gives audioStartUs 3000. The multiply
        // is done in long, so it cannot overflow int.
        audioStartUs = intent.getIntExtra("INTENT_AUDIO_START", 0);
        audioStartUs *= 1000;
        audioRepeat = intent.getBooleanExtra("INTENT_AUDIO_REPEAT", true);

        // Both sides default to 512 when absent; for example, 1082 x 720 becomes 1080 x 720,
        // because only the width is rounded.
        videoWidth = intent.getIntExtra("INTENT_VIDEO_WIDTH", 512);
        videoHeight = intent.getIntExtra("INTENT_VIDEO_HEIGHT", 512);
        // width is rounded down to a multiple of 4
        videoWidth = 4 * (videoWidth / 4);

        Logger.log("BaseService", "pVideoWidth:" + videoWidth +
                " pVideoHeight:" + videoHeight);
        logBuilder.append(" pVideoWidth:").append(videoWidth);
        logBuilder.append(" pVideoHeight:").append(videoHeight);
    }

    /**
     * The builder is shared, so title, icon and content intent set here carry over into the
     * progress and result notifications.
     */
    protected void showForegroundNotification(String outPath) {
        if (!fromOtherApp) {
            Intent intent = new Intent(this, getActivityClass(101));
            intent.putExtra("INTENT_SERVICE_CLASS", getClass());
            intent.putExtra("INTENT_OUT_PATH", outPath);
            intent.putExtra("INTENT_FROM_NOTI", true);
            intent.putExtra("INTENT_SERVICE_STATUS", 2);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setSound(null)
                    .setContentText("Video Processing")
                    .setSmallIcon(R.drawable.ic_launcher);
        } else {
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setSound(null)
                    .setContentText("Video Processing")
                    .setSmallIcon(R.drawable.ic_launcher);
        }
        Notification notification = notificationBuilder.build();
        // Progress and result notifications also use id 123, so all of them replace a single
        // notification entry.
        startForeground(123, notification);
    }

    protected void sendProcessStatus() {
        // Logging is skipped during processing so frequent progress reports do not flood the log.
        if (status != 2) {
            Logger.log("BaseService", "sendProcessStatus() curStatus:" + status +
                    " mProgress:" + progress);
        }
        if (clientMessenger != null) {
            Message msg = Message.obtain(null, 123);
            // The 123 passed to obtain is overwritten here, so the client reads the status from
            // msg.what.
            msg.what = status;
            msg.arg1 = progress;
            msg.obj = errorMessage;
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // throttle progress notification updates to one per 500 ms
        if (status == 2) {
            long curNotifyTime = System.currentTimeMillis();
            // For example, after an update posted at 1000 ms, one at 1400 ms is skipped and one at
            // 1600 ms is posted.
            if (curNotifyTime - lastNotifyTime > 500) {
                notificationBuilder.setContentText("Video Processing " + progress + "%");
                notificationBuilder.setProgress(100,progress,false);
                notificationManager.notify(123,
                        notificationBuilder.build());
                lastNotifyTime = curNotifyTime;
            }
        }
    }
}
