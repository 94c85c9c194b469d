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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import com.velsavex.TestSupport;
import com.velsavex.photoslideshow.HomeActivity;
import com.velsavex.videolib.VideoGenerator;
import com.velsavex.videolib.service.media.MediaSpeedService;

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

/**
 * Export (issue 7): an editor's Done opens the generator screen, which starts the editor's service, follows its
 * status through a Messenger and shows the end. Under Robolectric the MediaCodec pipeline cannot decode a clip, so
 * the speed export ends in an error the screen shows; the collage export (FFmpeg), which really writes its video,
 * is followed to its end in CollageTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity editor;

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Home -> speed -> the picker's forward with one clip -> the speed editor -> Done -> resolution OK. */
    private Intent doneInSpeedEditor() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        clip.createNewFile();
        DataSource ds = DataSource.toDataSource(app, Uri.fromFile(clip));
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

        HomeActivity home = TestSupport.startHome();
        Intent picker = TestSupport.click(home, R.id.btn_home_speed);
        Intent forward = new Intent(home, (Class<?>) picker.getSerializableExtra("ACTION_FORWARD_ACTIVITY"));
        forward.putExtra("INTENT_PATHS", new String[]{clip.getPath()});
        editor = TestSupport.open(forward);
        editor.findViewById(R.id.action_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(editor).getNextStartedActivity();
    }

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
        assertEquals(MediaSpeedService.class, toGenerator.getSerializableExtra("INTENT_SERVICE_CLASS"));
        String out = toGenerator.getStringExtra("INTENT_OUT_PATH");

        Activity generator = TestSupport.open(toGenerator);
        Intent start = nextService("ACTION_START");
        assertEquals(MediaSpeedService.class.getName(), start.getComponent().getClassName());
        assertEquals(out, start.getStringExtra("INTENT_OUT_PATH"));
        assertNotNull(start.getSerializableExtra("INTENT_VIDEO_MODELS"));
        assertEquals(1.5f, start.getFloatExtra("INTENT_VIDEO_SPEED", 0), 0);
        Intent connect = nextService("ACTION_CONNECT");
        assertTrue(connect.getParcelableExtra("INTENT_MESSENGER") instanceof Messenger);

        Service service = Robolectric.buildService(MediaSpeedService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        service.onStartCommand(connect, 0, 2);

        // While it runs, the ongoing notification reopens the generator, which only connects, and disconnects on leave.
        TestSupport.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        // a copy: the error notification updates the same PendingIntent
        Intent running = new Intent(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
        assertTrue(running.getBooleanExtra("INTENT_FROM_NOTI", false));
        assertEquals(2, running.getIntExtra("INTENT_SERVICE_STATUS", 0));
        ActivityController<VideoGenerator> reopened = Robolectric.buildActivity(VideoGenerator.class, running).setup();
        assertEquals(MediaSpeedService.class.getName(), nextService("ACTION_CONNECT").getComponent().getClassName());
        reopened.pause().stop().destroy();
        nextService("ACTION_DISCONNECT");

        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf()
                && text(generator, R.id.generator_status_tv).equals("Video or audio process failed."));
        assertEquals(View.GONE, generator.findViewById(R.id.generator_cancel).getVisibility());
        assertEquals(View.GONE, generator.findViewById(R.id.generator_done_ll).getVisibility());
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
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Error to process the video.", text(again, R.id.generator_status_tv));
    }

    @Test
    public void cancelEndsTheServiceAndClosesTheGenerator() throws Exception {
        Activity generator = TestSupport.open(doneInSpeedEditor());
        Intent start = nextService("ACTION_START");
        Service service = Robolectric.buildService(MediaSpeedService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        service.onStartCommand(nextService("ACTION_CONNECT"), 0, 2);

        generator.findViewById(R.id.generator_cancel).performClick();
        service.onStartCommand(nextService("ACTION_CANCEL"), 0, 3);
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf() && generator.isFinishing());
        assertFalse(new File(start.getStringExtra("INTENT_OUT_PATH")).exists());
        // A cancel posts no result notification and leaves the editor open.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(123));
        assertFalse(editor.isFinishing());
    }
}
