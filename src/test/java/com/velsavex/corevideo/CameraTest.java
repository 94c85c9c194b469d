/*
 * Robolectric tests run the camera screens opened from the home camera button and from a collage
 * part's record action, always reaching them through the splash permission gate. They read private
 * state of the capture helper, camera view and recorder by reflection through get. They also move
 * the main looper's clock in steps, so the press-and-hold timing rules can be checked without real
 * time passing. hold, finishRecording, syncGl and waitStatus work together: waitStatus waits for
 * recorder status 2 once recording runs, the button is released, syncGl drains the GL thread, and
 * finishRecording calls the recorder's finishRecording(4).
 */
package com.velsavex.corevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;
import android.media.MediaPlayer;
import com.velsavex.corephoto.support.MediaFileUtils;
import org.robolectric.shadows.ShadowMediaPlayer;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.TestSupport;
import com.velsavex.corevideo.base.BaseCollageActivity;
import com.velsavex.corevideo.camera.CameraRecordView;
import com.velsavex.corevideo.camera.CollageView;
import com.velsavex.corevideo.capture.VideoLayoutHelper;
import com.velsavex.corevideo.view.videoselector.model.VideoItem;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.camera.RecordedPathsView;
import com.velsavex.corevideo.capture.VideoCaptureHelper;
import com.velsavex.corevideo.overlay.MediaItem;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.recorder.GlVideoRecorder;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.photoslideshow.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera jobs, from the home screen's camera button and the collage editor's record action.
 * There are no camera frames under Robolectric, so the recorder (a real GlVideoRecorder, started by
 * the screen) is finished by the test as its next camera frame would: finishRecording(4). The
 * capture helpers time segments with System.currentTimeMillis, which the instrumented package reads
 * from the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velsavex.corevideo.capture")
public class CameraTest {

    @Before
    public void grant() {
        // Grants camera, microphone and media-read permissions before each test, so every screen
        // opened through the gate below starts with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    @Test
    public void segmentedRecordingFromHome() throws Exception {
        Activity capture = openCameraFromHome();
        VideoCaptureHelper helper = (VideoCaptureHelper) get(capture, "helper");
        RecordedPathsView view = (RecordedPathsView) get(helper, "cameraView");
        // The recorder is kept as a plain Object, because only its fields are read by name.
        Object recorder = get(view, "recorder");
        View button = capture.findViewById(R.id.camera_capture_ib);
        View saveBar = capture.findViewById(R.id.capture_ll);
        // marks lives inside the progress layout's segment bar and holds one entry per kept
        // segment.
        List<?> marks = (List<?>) get(get(get(helper, "progressLayout"), "segmentBar"), "marks");
        // In this layout the camera view is a direct child of content_rl.
        assertSame(capture.findViewById(R.id.content_rl), view.getParent());

        // A tap does not record.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A DOWN and an UP 100 ms apart make a tap, which this screen answers with a hint rather
        // than a recording.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Press and Hold to record.", ShadowToast.getTextOfLatestToast());
        // Status 0 shows the recorder was never started by the tap.
        assertEquals(0, (int) get(recorder, "status"));

        // 300 ms is under the 1 s minimum: the stop waits until 1 s is recorded.
        String first = hold(button, view, recorder, 300);
        assertEquals(List.of(first), view.getVideoPaths());
        // The 200 ms slack covers the 50 ms looper steps that hold takes after the stop is asked
        // for.
        assertTrue(totalMs(helper) >= 1000 && totalMs(helper) < 1200);
        assertEquals(View.VISIBLE, saveBar.getVisibility());
        assertEquals(1, marks.size());

        // Cancel drops the last segment and its file.
        String second = hold(button, view, recorder, 2000);
        // Each segment is recorded to a file path of its own.
        assertNotEquals(first, second);
        assertEquals(2, view.getVideoPaths().size());
        capture.findViewById(R.id.capture_cancel).performClick();
        assertEquals(List.of(first), view.getVideoPaths());
        // Cancel removes the dropped segment's file from disk as well as from the list.
        assertFalse(new File(second).exists());
        assertEquals(1, marks.size());

        // A long hold stops itself at 30 s in all; a further hold records nothing.
        String third = hold(button, view, recorder, 40000);
        // The cap applies to the total of all segments: first plus third stop at about 30 s,
        // although the hold asked for 40 s.
        assertTrue(totalMs(helper) >= 30000 && totalMs(helper) < 30200);
        // view null tells hold to expect no recording and to return right after release.
        hold(button, null, recorder, 500);
        assertEquals("You have recorded to max length.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(first, third), view.getVideoPaths());

        // Save joins the segments; opened from home the clip stays here under its name.
        String out = (String) get(helper, "outputPath");
        for (String path : view.getVideoPaths()) {
            // Gives each segment a 320x240 AVC track, so the join has a track to read from every
            // segment.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                    MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{1, 2, 3, 4});
        }
        capture.findViewById(R.id.capture_save).performClick();
        // A non-empty file at outputPath shows the join wrote its output.
        assertTrue(new File(out).length() > 0);
        // My clips lists the take alone, not its segments
        assertEquals(List.of(new File(out)), MediaFileUtils.getFiles(capture, null));
        // After a save, the take's list, save bar and marks are all reset for a new take.
        assertTrue(view.getVideoPaths().isEmpty());
        assertEquals(View.GONE, saveBar.getVisibility());
        assertEquals(0, marks.size());
        assertFalse(capture.isFinishing());
        // The helper picks a fresh output path, so the next take does not overwrite this one.
        assertNotEquals(out, get(helper, "outputPath"));
    }

    @Test
    public void failuresLeaveTheTakeAndTheButtonUsable() throws Exception {
        Activity capture = openCameraFromHome();
        VideoCaptureHelper helper = (VideoCaptureHelper) get(capture, "helper");
        RecordedPathsView view = (RecordedPathsView) get(helper, "cameraView");
        // Typed as BaseMuxerRecorder so dispose can be called directly.
        BaseMuxerRecorder recorder = (BaseMuxerRecorder) get(view, "recorder");
        View button = capture.findViewById(R.id.camera_capture_ib);

        // Released before 1 s (the stop waits), the recording fails as on its next camera frame.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The status is checked before release, so the failure below happens while a recording is
        // running.
        waitStatus(recorder, 2);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // The method is looked up on GlVideoRecorder itself, since getDeclaredMethod sees only
        // methods declared on the given class.
        Method finish = GlVideoRecorder.class.getDeclaredMethod("finishRecording", int.class);
        finish.setAccessible(true);
        // Status 3 is passed where a success would pass 4, ending this recording as a failure.
        finish.invoke(recorder, 3);
        // Disposing after the failure leaves the button for the steps below to test.
        recorder.dispose();
        ShadowLooper.idleMainLooper();

        // A tap then records nothing; a hold records.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Flushes GL work queued by the tap before reading status, so a late start would be seen.
        syncGl(view);
        assertEquals(0, (int) get(recorder, "status"));
        String segment = hold(button, view, recorder, 1500);
        assertEquals(List.of(segment), view.getVideoPaths());

        // Save fails when the output folder is gone: the take stays and the user is told.
        assertTrue(new File((String) get(helper, "outputPath")).getParentFile().delete());
        capture.findViewById(R.id.capture_save).performClick();
        assertEquals("The video could not be saved, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(segment), view.getVideoPaths());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.capture_ll).getVisibility());
        // The kept segment's duration is still counted after the failed save.
        assertTrue(totalMs(helper) >= 1500);
    }

    @Test
    public void recordAlongOpenedWithoutMediaRecordsAlone() {
        // The gate is told which screen to forward to through the SplashScreen extra; no video or
        // audio extras are given here.
        Intent gate = new Intent(RuntimeEnvironment.getApplication(), com.velsavex.videolib.SplashScreen.class)
                .putExtra("SplashScreen", com.velsavex.videolib.AcapellaActivity.class);
        Activity acapella = throughGate(gate);
        assertFalse(acapella.isFinishing());
        assertEquals(View.GONE, acapella.findViewById(R.id.video_ll).getVisibility());
        // With neither a video nor a track, both playback panes stay hidden.
        assertEquals(View.GONE, acapella.findViewById(R.id.audio_ll).getVisibility());
    }

    @Test
    public void recordIntoACollagePart() throws Exception {
        BaseCollageActivity editor = openEditor();
        // The collage's parts are read only after one renderer pass has run.
        drawFrame(editor);
        CollageView collage = (CollageView) get(editor, "mSurfaceView");
        MediaItem part = (MediaItem) collage.getOverlays().get(0);
        // Selecting the part makes the record button act on that part.
        editor.onOverlaySelect((BaseOverlay) part);
        ShadowLooper.idleMainLooper();
        // TestSupport.click returns the intent the click started, here the gate.
        Intent gate = TestSupport.click(editor, R.id.part_record_btn);
        Activity capture = throughGate(gate);
        VideoCaptureHelper helper = (VideoCaptureHelper) get(capture, "helper");
        RecordedPathsView view = (RecordedPathsView) get(helper, "cameraView");
        Object recorder = get(view, "recorder");
        String segment = hold(capture.findViewById(R.id.camera_capture_ib), view, recorder, 1500);
        // The segment gets a track so that save can join it into the output.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(segment),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{1, 2, 3, 4});

        // Save ends the screen with the clip's path for the editor, which puts it into the part.
        capture.findViewById(R.id.capture_save).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        String out = result.getStringExtra("INTENT_OUT_PATH");
        assertTrue(new File(out).length() > 0);
        // Describes the output so the editor can read its size and a frame when it takes the clip.
        describe(out, 320, 240, 1500);
        // Delivers the capture result to the editor as the answer to the gate's request.
        shadowOf(editor).receiveResult(gate, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(out, part.getPath());
    }

    /** What the platform's retriever reads from a clip. */
    private static void describe(String path, int w, int h, int ms) {
        // Metadata is registered under both a path source and a file-Uri source, since Robolectric
        // matches entries per DataSource and the clip may be opened either way.
        for (DataSource ds : new DataSource[]{DataSource.toDataSource(path),
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)))}) {
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
            // The single frame sits at the middle in microseconds: for 1500 ms that is 1500 * 1000
            // / 2 = 750000.
            ShadowMediaMetadataRetriever.addFrame(ds, ms * 1000L / 2, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
    }

    @Test
    public void recordAlongWithAPartsVideo() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "part.mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3, 4});
        describe(clip.getPath(), 480, 270, 4000);
        BaseCollageActivity editor = openEditor();
        // action_add opens the media picker; its answer is handed back by hand just below.
        Intent pick = TestSupport.click(editor, R.id.action_add);
        ImageModel model = new ImageModel();
        model.path = clip.getPath();
        model.mediaType = 1;
        ArrayList<ImageModel> models = new ArrayList<>(List.of(model));
        // A type-1 model marks the picked file as a video, placing the clip into the collage.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("INTENT_IMAGE_MODELS", models));
        // Part 1 is chosen as the part holding the added clip.
        Intent gate = recordAlong(editor, 1);
        VideoItem item = (VideoItem) gate.getSerializableExtra("INTENT_VIDEO_MODEL");
        assertEquals(clip.getPath(), item.videoPath);
        // The ratio is width over height: 480 / 270 ≈ 1.778.
        assertEquals(480f / 270, item.ratio, 0.001);

        Activity acapella = throughGate(gate);
        assertTrue(acapella instanceof AcapellaActivity);
        Object helper = get(acapella, "helper");
        CameraRecordView view = (CameraRecordView) get(helper, "cameraView");
        Object recorder = get(view, "recorder");
        VideoView video = acapella.findViewById(R.id.video_vv);
        assertEquals(View.VISIBLE, acapella.findViewById(R.id.video_ll).getVisibility());
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        // Advancing 200 ms lets the camera view be placed inside previewView, which itself sits in
        // content_rl.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertSame(get(helper, "previewView"), view.getParent());
        assertSame(acapella.findViewById(R.id.content_rl), ((View) view.getParent()).getParent());

        // A tap starts the take and the video, a second tap stops both.
        View capture = acapella.findViewById(R.id.camera_capture_ib);
        // In this screen a single click starts the take; no hold is needed.
        capture.performClick();
        waitStatus(recorder, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(video.isPlaying());
        capture.performClick();
        String out = finishRecording(view, recorder);
        assertFalse(video.isPlaying());
        // The capture button is hidden once a take is done.
        assertEquals(View.GONE, capture.getVisibility());

        // Save returns the take to the editor.
        acapella.findViewById(R.id.capture_save).performClick();
        assertTrue(acapella.isFinishing());
        Intent result = shadowOf(acapella).getResultIntent();
        assertEquals(out, result.getStringExtra("INTENT_OUT_PATH"));
    }

    @Test
    public void recordAlongWithAFeaturedTrack() throws Exception {
        // the bundled track is read through its asset file descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Registers a 4000 ms duration for the player and an audio flag for the retriever, both
        // under the asset key that the descriptor transform produces.
        DataSource track = DataSource.toDataSource("asset");
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        BaseCollageActivity editor = openEditor();
        // Opening the music panel shows the music_add button clicked on the next step.
        editor.findViewById(R.id.btn_editor_music).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = TestSupport.click(editor, R.id.music_add);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("INTENT_AUDIO_PATH", "music/Gentle_Tone.mp3"));

        // Part 0 is used here, and its media in the dialog is the chosen track.
        Activity acapella = throughGate(recordAlong(editor, 0));
        ShadowLooper.idleMainLooper();
        Object helper = get(acapella, "helper");
        assertEquals(View.VISIBLE, acapella.findViewById(R.id.audio_ll).getVisibility());
        // durationMs comes from the player's 4000 ms media info.
        assertEquals(4000, (int) get(helper, "durationMs"));
        // a tap starts the take and the track
        acapella.findViewById(R.id.camera_capture_ib).performClick();
        waitStatus(get(get(helper, "cameraView"), "recorder"), 2);
        ShadowLooper.idleMainLooper();
        assertTrue(((MediaPlayer) get(helper, "mediaPlayer")).isPlaying());
    }

    @Test
    public void settingsFromHomeMenuTurnOnTapRecording() throws Exception {
        HomeActivity home = TestSupport.startHome();
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = null;
        // Finds the item by title, as its id is not used anywhere in this test.
        for (int i = 0; i < menu.size(); i++) {
            if ("Settings".contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
        }
        menu.performIdentifierAction(item.getItemId(), 0);
        Activity settings = TestSupport.open(shadowOf(home).getNextStartedActivity());
        CheckBox seg = settings.findViewById(R.id.settings_seg_capture_cb);
        // Segmented capture is on by default; the click turns it off, so the camera opens with tap
        // recording.
        assertTrue(seg.isChecked());
        seg.performClick();

        Activity capture = openCameraFromHome();
        Object helper = get(capture, "helper");
        // The tap-recording screen uses VideoLayoutHelper and hides the segment progress bar.
        assertTrue(helper instanceof VideoLayoutHelper);
        assertEquals(View.GONE, capture.findViewById(R.id.video_progress_layout).getVisibility());
        CameraRecordView view = (CameraRecordView) get(helper, "cameraView");
        Object recorder = get(view, "recorder");
        View button = capture.findViewById(R.id.camera_capture_ib);
        View timer = capture.findViewById(R.id.timer_tv);

        button.performClick();
        waitStatus(recorder, 2);
        // A real 300 ms sleep plus a looper idle gives the timer text a chance to update while
        // recording runs.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, timer.getVisibility());
        // seconds and tenths, e.g. "01.3 s"
        assertTrue(((TextView) timer).getText().toString(), ((TextView) timer).getText().toString().matches("\\d\\d\\.\\d s"));
        button.performClick();
        String out = finishRecording(view, recorder);
        // In tap mode the recording goes straight to the helper's output path, with no join step.
        assertEquals(get(helper, "outputPath"), out);
        assertEquals(View.GONE, timer.getVisibility());
        // The clip is kept and offered for sharing.
        Intent share = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertFalse(capture.isFinishing());
    }

    /**
     * Selects the part and taps record: with media in the collage it asks what to play, none or the media; the
     * media is picked. Returns the intent of the permission gate.
     */
    private static Intent recordAlong(BaseCollageActivity editor, int part) throws Exception {
        drawFrame(editor);
        CollageView collage = (CollageView) get(editor, "mSurfaceView");
        editor.onOverlaySelect(collage.getOverlays().get(part));
        ShadowLooper.idleMainLooper();
        // With media in the collage the click shows a dialog instead of starting an activity, so
        // click returns null.
        assertNull(TestSupport.click(editor, R.id.part_record_btn));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Position 1 is the media choice; position 0 would play nothing.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Home -> mixer -> the first grid template -> its editor. */
    private static BaseCollageActivity openEditor() {
        HomeActivity home = TestSupport.startHome();
        Activity templates = TestSupport.open(TestSupport.click(home, R.id.btn_video_mixer));
        RecyclerView list = templates.findViewById(R.id.template_layouts_rv);
        // Measuring and laying out by hand creates the view holders, since Robolectric draws no
        // frame; without a layout findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return TestSupport.open(shadowOf(templates).getNextStartedActivity());
    }

    /** One pass of the editor's GL renderer, which Robolectric does not run. */
    private static void drawFrame(BaseCollageActivity editor) throws Exception {
        // GLSurfaceView keeps its renderer in mRenderer; here it is driven on the test thread at a
        // 720x720 surface.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(get(editor, "mSurfaceView"), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 720);
        renderer.onDrawFrame(null);
        ShadowLooper.idleMainLooper();
    }

    /** Home -> camera button -> permission gate -> camera screen. */
    private static Activity openCameraFromHome() {
        return throughGate(TestSupport.click(TestSupport.startHome(), R.id.btn_home_camera));
    }

    /** The permission gate the intent opens, and the screen it forwards to. */
    private static Activity throughGate(Intent gate) {
        Activity splash = TestSupport.open(gate);
        // The gate starts the forwarded screen itself; this call opens that started intent.
        return TestSupport.open(shadowOf(splash).getNextStartedActivity());
    }

    private static int totalMs(Object helper) throws Exception {
        int total = 0;
        // Sums the per-segment durations in ms that the helper keeps.
        for (Object d : (List<?>) get(helper, "segmentDurations")) {
            total += (Integer) d;
        }
        return total;
    }

    /**
     * Presses the capture button; once the recorder runs, keeps it down for ms and lifts it. When
     * the helper has asked the recorder to stop, the recorder finishes as on its next camera frame.
     * Returns the segment's path. With view null the press is expected to record nothing.
     */
    private static String hold(View button, GLSurfaceView view, Object recorder, long ms) throws Exception {
        // Advances a second first, so this press is well apart from any earlier input.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding 500 ms passes the point where a press turns into recording; a 100 ms tap does
        // not.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        if (view == null) {
            button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            return null;
        }
        waitStatus(recorder, 2);
        long start = SystemClock.uptimeMillis();
        boolean up = false;
        while (!(Boolean) get(recorder, "stopRequested")) {
            if (!up && SystemClock.uptimeMillis() - start >= ms) {
                button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
                up = true;
            }
            // Fails instead of spinning forever if no stop is ever requested.
            assertTrue(SystemClock.uptimeMillis() - start < 60000);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            syncGl(view);
        }
        String path = finishRecording(view, recorder);
        if (!up) {
            button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        }
        return path;
    }

    /**
     * Once the screen has asked the recorder to stop, the recorder finishes as on its next camera
     * frame (status 4). Returns the recording's path.
     */
    private static String finishRecording(GLSurfaceView view, Object recorder) throws Exception {
        syncGl(view);
        assertTrue((Boolean) get(recorder, "stopRequested"));
        String path = (String) get(recorder, "outputPath");
        // getDeclaredMethod searches only the recorder's runtime class, so finishRecording must be
        // declared there.
        Method finish = recorder.getClass().getDeclaredMethod("finishRecording", int.class);
        finish.setAccessible(true);
        // Status 4 is the value passed for a normal end of recording.
        finish.invoke(recorder, 4);
        ShadowLooper.idleMainLooper();
        return path;
    }

    /** Waits until the GL thread has run what was queued so far. */
    private static void syncGl(GLSurfaceView view) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // queueEvent runs events on the GL thread in order, so this countdown runs only after
        // everything queued before it.
        view.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void waitStatus(Object recorder, int status) throws Exception {
        // Polls at most 100 times, 100 ms apart (10 s), idling the main looper each time so posted
        // work can move the recorder on.
        for (int i = 0; i < 100 && (int) get(recorder, "status") != status; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(status, (int) get(recorder, "status"));
    }

    static Object get(Object o, String name) throws Exception {
        // Walks up the superclass chain, because getDeclaredField sees only fields declared on the
        // one class it is called on.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
