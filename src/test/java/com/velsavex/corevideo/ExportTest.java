/*
 * Robolectric tests for the export flow. The speed editor's Done leads to the generator screen,
 * which starts the editor's service with ACTION_START and then ACTION_CONNECT carrying a
 * Messenger. Robolectric only records service starts, so each test builds the service and feeds it
 * those recorded intents in the same order, with rising start ids. The tests then check the
 * generator's status text, the notifications, the wake lock and that no output file is left. Other
 * tests run a real FFmpeg collage export, check that a VideoFrameSource keeps a long part's
 * duration, and check that stopping a BaseMuxerRecorder releases a track that is still waiting.
 */
package com.velsavex.corevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import com.velsavex.TestSupport;
import com.velsavex.corevideo.model.VideoPart;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.source.VideoFrameSource;
import com.velsavex.photoslideshow.HomeActivity;
import com.velsavex.videolib.VideoGenerator;
import com.velsavex.videolib.service.media.CollageMediaService;
import com.velsavex.videolib.service.media.MediaSpeedService;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Export (issue 7): an editor's Done opens the generator screen, which starts the editor's service, follows its
 * status through a Messenger and shows the end. Under Robolectric the MediaCodec pipeline cannot decode a clip, so
 * the speed export ends in an error the screen shows; the collage export (FFmpeg), which really writes its video,
 * is followed to its end in CollageTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Shared by every test. editor is set by doneInSpeedEditor, so the cancel test can later check
     * that the editor was left open.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity editor;

    @Before
    public void grant() {
        // Granted before every test, so code that checks these permissions finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Home -> speed -> the picker's forward with one clip -> the speed editor -> Done -> resolution OK. */
    private Intent doneInSpeedEditor() throws Exception {
        // An empty file is enough, because nothing decodes it on the way to the generator.
        File clip = new File(app.getCacheDir(), "clip.mp4");
        clip.createNewFile();
        // The shadow's metadata is keyed by data source, so it applies only when the app sets its
        // retriever to this same file Uri. The editor then reads 640x360 and 1000 ms.
        DataSource ds = DataSource.toDataSource(app, Uri.fromFile(clip));
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

        HomeActivity home = TestSupport.startHome();
        Intent picker = TestSupport.click(home, R.id.btn_home_speed);
        // The picker's intent names the activity it forwards to. The test builds that forward
        // itself with the clip's path and skips the picker's UI.
        Intent forward = new Intent(home, (Class<?>) picker.getSerializableExtra("ACTION_FORWARD_ACTIVITY"));
        forward.putExtra("INTENT_PATHS", new String[]{clip.getPath()});
        editor = TestSupport.open(forward);
        editor.findViewById(R.id.action_done).performClick();
        // Runs the work that Done posted, so the resolution dialog exists before getLatestDialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the editor's next started activity is expected to be the generator.
        return shadowOf(editor).getNextStartedActivity();
    }

    /**
     * Recorded service starts come back in the order they were made, so callers must ask for
     * actions in the order the code starts them.
     */
    private Intent nextService(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editorDoneRunsTheServiceAndTheGeneratorShowsTheEnd() throws Exception {
        Intent toGenerator = doneInSpeedEditor();
        assertEquals(VideoGenerator.class.getName(), toGenerator.getComponent().getClassName());
        // The generator learns which service class to start from this extra. The output path
        // checked below travels through it to the service.
        assertEquals(MediaSpeedService.class, toGenerator.getSerializableExtra("INTENT_SERVICE_CLASS"));
        String out = toGenerator.getStringExtra("INTENT_OUT_PATH");

        Activity generator = TestSupport.open(toGenerator);
        Intent start = nextService("ACTION_START");
        assertEquals(MediaSpeedService.class.getName(), start.getComponent().getClassName());
        assertEquals(out, start.getStringExtra("INTENT_OUT_PATH"));
        assertNotNull(start.getSerializableExtra("INTENT_VIDEO_MODELS"));
        // The fallback of 0 makes a missing speed extra fail the check instead of passing.
        assertEquals(1.5f, start.getFloatExtra("INTENT_VIDEO_SPEED", 0), 0);
        Intent connect = nextService("ACTION_CONNECT");
        assertTrue(connect.getParcelableExtra("INTENT_MESSENGER") instanceof Messenger);

        // A started service does not run under Robolectric. The test creates it and delivers START
        // as start id 1, then CONNECT as start id 2, the order the generator sent them.
        Service service = Robolectric.buildService(MediaSpeedService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        service.onStartCommand(connect, 0, 2);

        // While it runs, the ongoing notification reopens the generator, which only connects, and disconnects on leave.
        TestSupport.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        // a copy: the error notification updates the same PendingIntent
        Intent running = new Intent(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
        // Status 2 is what the running notification carries. The result notification carries -1,
        // checked below.
        assertTrue(running.getBooleanExtra("INTENT_FROM_NOTI", false));
        assertEquals(2, running.getIntExtra("INTENT_SERVICE_STATUS", 0));
        ActivityController<VideoGenerator> reopened = Robolectric.buildActivity(VideoGenerator.class, running).setup();
        // nextService fails if the reopened screen sent ACTION_START again instead of only
        // connecting.
        assertEquals(MediaSpeedService.class.getName(), nextService("ACTION_CONNECT").getComponent().getClassName());
        reopened.pause().stop().destroy();
        nextService("ACTION_DISCONNECT");

        // The failure text reaches the first generator over its Messenger, so the wait covers both
        // the service stopping itself and the message being handled.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf()
                && text(generator, R.id.generator_status_tv).equals("Video or audio process failed."));
        assertEquals(View.GONE, generator.findViewById(R.id.generator_cancel).getVisibility());
        assertEquals(View.GONE, generator.findViewById(R.id.generator_done_ll).getVisibility());
        // A failed export leaves no file at the output path and releases its wake lock. The result
        // notification reuses the foreground id 123.
        assertFalse(new File(out).exists());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(123, shadowOf(service).getLastForegroundNotificationId());

        // The error notification reopens the generator with the final status; it does not start the service again.
        Notification result = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(123);
        assertEquals("Error to Process, please contact developer.",
                result.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent reopen = shadowOf(result.contentIntent).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("INTENT_FROM_NOTI", false));
        assertEquals(-1, reopen.getIntExtra("INTENT_SERVICE_STATUS", 0));
        Activity again = TestSupport.open(reopen);
        // No service start at all is recorded for a screen opened from the result notification.
        assertNull(shadowOf(app).getNextStartedService());
        // The reopened screen gets its text from the status extra of -1. That text differs from
        // the one the first screen showed over the Messenger.
        assertEquals("Error to process the video.", text(again, R.id.generator_status_tv));
    }

    @Test
    public void cancelEndsTheServiceAndClosesTheGenerator() throws Exception {
        Activity generator = TestSupport.open(doneInSpeedEditor());
        Intent start = nextService("ACTION_START");
        Service service = Robolectric.buildService(MediaSpeedService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        service.onStartCommand(nextService("ACTION_CONNECT"), 0, 2);

        // The click only records ACTION_CANCEL. The test delivers it to the service as start id 3.
        generator.findViewById(R.id.generator_cancel).performClick();
        service.onStartCommand(nextService("ACTION_CANCEL"), 0, 3);
        // Both the service stopping itself and the generator finishing are needed before the
        // checks below.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf() && generator.isFinishing());
        assertFalse(new File(start.getStringExtra("INTENT_OUT_PATH")).exists());
        // A cancel posts no result notification and leaves the editor open.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(123));
        assertFalse(editor.isFinishing());
    }

    /** The part the collage editor sends for a clip that fills the frame, lasting durationUs. */
    private static VideoPart part(String path, long durationUs) {
        RectF all = new RectF(0, 0, 1, 1);
        // The unit rectangle is passed once as-is and twice as separate copies, so no two
        // arguments share one RectF.
        VideoPart part = new VideoPart(0, path, true, false, 1f, all, new RectF(all), new RectF(all), false);
        part.setDurationUs(durationUs);
        return part;
    }

    /** Runs the collage export (64x64) of a 0.5 s clip over the photo background to its end; true if it wrote its video. */
    private boolean exportCollageOver(String clip, String photo) throws InterruptedException {
        // Both calls use this same path. The second call can therefore only return false if the
        // first run's file does not remain there.
        File out = new File(app.getCacheDir(), "collage.mp4");
        ArrayList<VideoPart> parts = new ArrayList<>();
        // 500000 µs is the 0.5 s the clip below lasts.
        parts.add(part(clip, 500000));
        Intent start = new Intent(app, CollageMediaService.class).setAction("ACTION_START")
                .putExtra("INTENT_OUT_PATH", out.getPath()).putParcelableArrayListExtra("INTENT_VIDEO_PARTS", parts)
                .putExtra("INTENT_VIDEO_BG_TYPE", 2).putExtra("INTENT_VIDEO_BG_PATH", photo)
                .putExtra("INTENT_VIDEO_WIDTH", 64).putExtra("INTENT_VIDEO_HEIGHT", 64);
        Service service = Robolectric.buildService(CollageMediaService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // FFmpeg export takes some seconds.
        for (long end = System.currentTimeMillis() + 60000; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return out.exists();
    }

    @Test
    public void collageBackgroundPhotoThatIsGoneIsNotTakenFromTheLastExport() throws Exception {
        File clip = new File(app.getCacheDir(), "part.mp4");
        // Writes a real clip for the export to decode: 5 MPEG-4 frames at 10 fps make 0.5 s of
        // 64x48 video.
        FFmpegFrameRecorder rec = new FFmpegFrameRecorder(clip, 64, 48, 0);
        rec.setFormat("mp4");
        rec.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        rec.setFrameRate(10);
        rec.start();
        for (int i = 0; i < 5; i++) rec.record(new Frame(64, 48, Frame.DEPTH_UBYTE, 3));
        rec.stop();
        File photo = new File(app.getCacheDir(), "bg.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 32x24 bitmap saved as JPEG serves as the background photo.
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(exportCollageOver(clip.getPath(), photo.getPath()));
        // The photo is deleted before the next export: that export fails instead of using the last one's background.
        photo.delete();
        // Same clip, same paths: the only change from the first run is the missing photo.
        assertFalse(exportCollageOver(clip.getPath(), photo.getPath()));
    }

    @Test
    public void collagePartPast35MinutesKeepsItsLength() {
        // 40 minutes is 2,400,000,000 µs. The L suffix makes the product a long, because the value
        // exceeds Integer.MAX_VALUE (2,147,483,647 µs, about 35.8 minutes). A length held in an
        // int would wrap past that point.
        VideoPart part = part("long.mp4", 40 * 60 * 1000000L);
        // Only the duration is checked. The other constructor arguments just build a source around
        // the part.
        assertEquals(40 * 60 * 1000000L, new VideoFrameSource(1, new CountDownLatch(1), null, part, 2, 64, 64, 0).getDurationUs());
    }

    @Test
    public void muxerStopEndsTheWaitOfATrackWhoseOtherTrackNeverCame() throws Exception {
        BaseMuxerRecorder muxer = new BaseMuxerRecorder();
        muxer.setOutputPath(new File(app.getCacheDir(), "muxed.mp4").getPath());
        muxer.prepare();
        // The daemon thread cannot keep the JVM alive if addTrack never returns.
        Thread video = new Thread(() -> muxer.addTrack(true, null));
        video.setDaemon(true);
        video.start();
        while (video.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        muxer.stop();
        video.join(2000);
        // Two seconds is the limit. A thread still alive means stop() did not release the waiting
        // track.
        assertFalse(video.isAlive());
    }
}
