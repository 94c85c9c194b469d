/*
 * Drives the home screen under Robolectric and checks the intents its buttons start, the camera
 * permission gate between home and the capture screen, and what home does with the results it
 * receives. Each test starts home through TestSupport.startHome, then clicks a button or feeds a
 * result, and reads the next started activity from the shadows. The gate tests set which capture
 * permissions the application holds before each step, because the gate acts on what is held and
 * not on the result array it is given.
 */
package com.velsavex.corevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velsavex.TestSupport;
import com.velsavex.photoslideshow.HomeActivity;
import com.velsavex.photoslideshow.Photo2VideoActivity;
import com.velsavex.videolib.CollageTemplateActivity;
import com.velsavex.videolib.CompressMediaActivity;
import com.velsavex.videolib.GalleryActivity;
import com.velsavex.videolib.MultiPhotoSelectorActivity;
import com.velsavex.videolib.MultiPhotoVideoSelectorActivity;
import com.velsavex.videolib.MultiVideoSelectorActivity;
import com.velsavex.videolib.ReverseMediaActivity;
import com.velsavex.videolib.SpeedMediaActivity;
import com.velsavex.videolib.SplashScreen;
import com.velsavex.videolib.SquareEditorActivity;
import com.velsavex.videolib.SquareMediaActivity;
import com.velsavex.videolib.TemplateActivity;
import com.velsavex.videolib.Video2AudioActivity;
import com.velsavex.videolib.VideoPlayerActivity;
import com.velsavex.videolib.base.BaseCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The home buttons, the camera permission gate and the results the home screen receives. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The four permissions the gate must ask for, in the order the result arrays below follow:
     * images, video, camera, microphone.
     */
    private static final String[] CAPTURE_PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** Each button starts its screen with the action and extras its handler sets, and that screen opens. */
    @Test
    public void eachHomeButtonOpensItsScreen() {
        HomeActivity home = TestSupport.startHome();
        // Columns: view id, expected target class, action, min and max pick extras, and the
        // forward activity. A null means the intent carries no such value; for example, the
        // slideshow row expects min 1, max 99 and Photo2VideoActivity.
        Object[][] buttons = {
                {R.id.btn_slideshow, MultiPhotoSelectorActivity.class, "ACTION_MULTIPLE_PICK", 1, 99, Photo2VideoActivity.class},
                {R.id.btn_video_square, MultiPhotoVideoSelectorActivity.class, "ACTION_MULTIPLE_PICK_FOR_VIDEO", 1, 10, SquareMediaActivity.class},
                {R.id.btn_video_reverse, MultiVideoSelectorActivity.class, "ACTION_PICK", null, null, ReverseMediaActivity.class},
                {R.id.btn_video_compress, MultiVideoSelectorActivity.class, "ACTION_PICK", null, null, CompressMediaActivity.class},
                {R.id.btn_video2audio, MultiVideoSelectorActivity.class, "ACTION_PICK", null, null, Video2AudioActivity.class},
                {R.id.btn_home_speed, MultiVideoSelectorActivity.class, "ACTION_PICK", null, null, SpeedMediaActivity.class},
                {R.id.btn_video_mixer, CollageTemplateActivity.class, null, null, null, null},
                {R.id.btn_home_square, MultiPhotoSelectorActivity.class, "ACTION_PICK", null, null, SquareEditorActivity.class},
                {R.id.btn_home_collage, MultiPhotoSelectorActivity.class, "ACTION_MULTIPLE_PICK_FOR_COLLAGE", 1, 15, null},
                {R.id.btn_home_template, TemplateActivity.class, null, null, null, null},
                {R.id.btn_home_camera, SplashScreen.class, null, null, null, null},
                {R.id.btn_clips, GalleryActivity.class, null, null, null, null},
        };
        for (Object[] b : buttons) {
            // The resource entry name is the message of every assertion, so a failure names the
            // row's button.
            String name = home.getResources().getResourceEntryName((Integer) b[0]);
            Intent intent = TestSupport.click(home, (Integer) b[0]);
            assertEquals(name, ((Class<?>) b[1]).getName(), intent.getComponent().getClassName());
            assertEquals(name, b[2], intent.getAction());
            // Buttons that start a screen with no extras compare null against null; the others
            // compare the boxed Integer from the table with the extra.
            assertEquals(name, b[3], intent.getExtras() == null ? null : intent.getExtras().get("INTENT_MULTIPLE_PICK_MIN_NUM"));
            assertEquals(name, b[4], intent.getExtras() == null ? null : intent.getExtras().get("INTENT_MULTIPLE_PICK_MAX_NUM"));
            // The forward activity travels as a serializable Class, so the table holds Class
            // objects and null where the intent has none.
            assertEquals(name, b[5], intent.getSerializableExtra("ACTION_FORWARD_ACTIVITY"));
            // Only the camera row also names the class the splash screen goes on to, under the key
            // "SplashScreen".
            if (b[1] == SplashScreen.class) {
                assertEquals(BaseCaptureActivity.class, intent.getSerializableExtra("SplashScreen"));
            }
            Activity screen = TestSupport.open(intent);
            // A screen that finished at once would mean its start checks rejected the intent the
            // button built.
            assertFalse(name, screen.isFinishing());
        }
    }

    /** With all capture permissions held, the gate starts the capture screen, whose result reaches home. */
    @Test
    public void cameraGateForwardsToCaptureAndItsResultReachesHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before home starts, so the gate finds every permission held and forwards at once
        // instead of asking.
        shadowOf(app).grantPermissions(CAPTURE_PERMISSIONS);
        HomeActivity home = TestSupport.startHome();
        home.findViewById(R.id.btn_home_camera).performClick();
        ShadowActivity.IntentForResult gateRequest = shadowOf(home).getNextStartedActivityForResult();
        // Home asks for the gate's result with request code 1; the result later handed to home
        // must match this request.
        assertEquals(1, gateRequest.requestCode);

        Activity gate = TestSupport.open(gateRequest.intent);
        // The gate finishes as soon as it has started the capture screen.
        assertTrue(gate.isFinishing());
        Intent capture = shadowOf(gate).getNextStartedActivity();
        assertEquals(BaseCaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals(BaseCaptureActivity.class, capture.getSerializableExtra("SplashScreen"));
        // Without FLAG_ACTIVITY_FORWARD_RESULT the capture screen's result would go to the
        // finished gate, not to home.
        assertTrue((capture.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        // The capture screen answers with its clip; with FORWARD_RESULT Android hands it to home.
        String clip = app.getExternalFilesDir(null) + "/clip.mp4";
        // Passing the gate's own intent lets the shadow pair this result with request code 1.
        shadowOf(home).receiveResult(gateRequest.intent, Activity.RESULT_OK,
                new Intent().putExtra("INTENT_OUT_PATH", clip));
        Intent clips = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), clips.getComponent().getClassName());
        assertEquals(clip, clips.getStringExtra("INTENT_OUT_PATH"));
        // Home also hands the clip path to the media scanner before opening the clip list.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip));
        // The clip list opened with the clip goes straight on to play it.
        Activity gallery = TestSupport.open(clips);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the clip as a File under INTENT_FILE, not as the path string.
        assertEquals(new File(clip), play.getSerializableExtra("INTENT_FILE"));
    }

    /** The gate asks for camera, microphone and storage and stays put until every one is held. */
    @Test
    public void cameraGateStaysWhilePermissionRefused() {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = TestSupport.startHome();
        // No permissions are granted here, so the gate must ask for them instead of forwarding.
        Activity gate = TestSupport.open(TestSupport.click(home, R.id.btn_home_camera));
        List<String> asked = Arrays.asList(shadowOf(gate).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(CAPTURE_PERMISSIONS)));
        int code = shadowOf(gate).getLastRequestedPermission().requestCode;
        // Robolectric records the permission request as a started activity with the platform's
        // REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(gate).getNextStartedActivity().getAction());

        // Camera and microphone granted, storage refused: still no capture screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The array follows CAPTURE_PERMISSIONS: both media permissions denied, camera and
        // microphone granted.
        gate.onRequestPermissionsResult(code, CAPTURE_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());

        // Storage granted, microphone withdrawn: still put.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // A zeroed array reports all four as PERMISSION_GRANTED, yet the gate stays because the
        // application no longer holds RECORD_AUDIO.
        gate.onRequestPermissionsResult(code, CAPTURE_PERMISSIONS, new int[4]);
        assertFalse(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());

        // All held: the gate goes on to the capture screen.
        shadowOf(app).grantPermissions(CAPTURE_PERMISSIONS);
        // Same all-granted array as before; only the held permissions changed, and now the gate
        // forwards.
        gate.onRequestPermissionsResult(code, CAPTURE_PERMISSIONS, new int[4]);
        assertEquals(BaseCaptureActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    /** Results handed up from the clips and camera requests: only an OK result with a clip path opens the clip. */
    @Test
    public void homeIgnoresResultsWithoutAClip() {
        HomeActivity home = TestSupport.startHome();
        Intent gateIntent = TestSupport.click(home, R.id.btn_home_camera);
        // A cancelled result is ignored even though it carries a clip path.
        shadowOf(home).receiveResult(gateIntent, Activity.RESULT_CANCELED,
                new Intent().putExtra("INTENT_OUT_PATH", "/x/clip.mp4"));
        assertNull(shadowOf(home).getNextStartedActivity());

        Intent clipsIntent = TestSupport.click(home, R.id.btn_clips);
        // An OK result with no path extra, then one with no data at all, both start nothing.
        shadowOf(home).receiveResult(clipsIntent, Activity.RESULT_OK, new Intent());
        shadowOf(home).receiveResult(clipsIntent, Activity.RESULT_OK, null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
