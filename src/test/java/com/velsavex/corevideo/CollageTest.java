/*
 * Robolectric tests that drive the video collage flow from the home screen to the template list,
 * the editor, the generator screen and the collage media service, then open the exported MP4. The
 * helpers write small real MP4 files with JavaCV's FFmpeg recorder and register matching metadata
 * with Robolectric's media shadows, so the app's metadata retriever and media player see the same
 * clips. The GL thread never runs under Robolectric, so every test that taps or exports first runs
 * one renderer pass by hand with drawFrame. editorWithClips sets the shared paths a and b, which
 * later assertions compare against.
 */
package com.velsavex.corevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import com.velsavex.videolib.VideoPlayerActivity;
import com.velsavex.videolib.service.media.CollageMediaService;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import java.nio.ShortBuffer;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.velsavex.corevideo.model.VideoPart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import android.view.MotionEvent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import static org.junit.Assert.assertTrue;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.TestSupport;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.base.BaseCollageActivity;
import com.velsavex.photoslideshow.HomeActivity;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Robolectric supplies the Android framework and shadows, so activities, dialogs, fragments and
 * services run on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {

    @Before
    public void grant() {
        // Runs before every test and marks the media, camera and audio permissions as granted, so
        // the app's permission checks pass without any user step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** A real MP4 (mpeg4) of the given size and frame count at 10 fps. */
    private static String makeClip(String name, int w, int h, int frames, boolean withAudio) throws Exception {
        // The clip goes in the app cache directory under a fixed name, so a later call with the
        // same name writes over the earlier file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // One audio channel when sound is wanted and zero otherwise, so a clip without audio has
        // no audio stream.
        FFmpegFrameRecorder rec = new FFmpegFrameRecorder(f, w, h, withAudio ? 1 : 0);
        rec.setFormat("mp4");
        rec.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        // At 10 fps each frame lasts 100 ms, which is why the duration registered below is frames
        // * 100 ms; for example, 20 frames give 2000 ms.
        rec.setFrameRate(10);
        // At 44100 Hz, the 4410 samples written per frame are exactly 0.1 s of mono audio,
        // matching one 100 ms video frame.
        rec.setSampleRate(44100);
        rec.start();
        // A single w x h frame with three unsigned-byte channels is reused for every frame; the
        // tests depend only on size, count and timing, not on the pixels.
        Frame frame = new Frame(w, h, Frame.DEPTH_UBYTE, 3);
        for (int i = 0; i < frames; i++) {
            rec.record(frame);
            // A freshly allocated ShortBuffer holds zeros, so the audio track is silence of the
            // same length as the video.
            if (withAudio) rec.recordSamples(ShortBuffer.allocate(4410));
        }
        // stop finishes writing the MP4 container, and release frees the native FFmpeg resources;
        // the file can't be read properly until both have run.
        rec.stop();
        rec.release();
        // What the platform's retriever would read from the file.
        for (DataSource ds : new DataSource[]{DataSource.toDataSource(f.getPath()),
                    DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f)),
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(f.getPath()))}) {
            // ShadowMediaMetadataRetriever finds metadata only by an equal DataSource, so the same
            // keys go under the plain path, the file Uri and the Uri parsed from the path, which
            // covers each way the app may open the clip.
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
            // The duration is in milliseconds: 20 frames * 100 = 2000, the value
            // partIsTrimmedAndPlayed expects as the trim length.
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + frames * 100);
            if (withAudio) ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            // Frame times are in microseconds, so this registers a bitmap at the clip's midpoint;
            // for 20 frames that is 20 * 100 * 1000 / 2 = 1,000,000 µs.
            ShadowMediaMetadataRetriever.addFrame(ds, frames * 100 * 1000L / 2, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
        // ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it; this gives
        // the duration in ms and a zero preparation delay, registered only under the plain path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(frames * 100, 0));
        return f.getPath();
    }

    /** One pass of the GL thread, which Robolectric does not run: surface created and sized, one frame drawn. */
    private static void drawFrame(Activity editor) {
        // Searches the whole decor view because the surface sits somewhere inside the editor's
        // layout.
        GLSurfaceView view = findSurface(editor.getWindow().getDecorView());
        // GLSurfaceView has no public getter for its renderer, so the private mRenderer field is
        // read by reflection.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // The calls follow the GL thread's order of created, sized, then drawn; the GL handles are
        // null because the shadows give no real GL context, and 720 x 720 is the size tapPart
        // assumes.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 720);
        renderer.onDrawFrame(null);
        // Runs any work the renderer posted to the main thread, so the editor's UI reflects the
        // drawn frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first GLSurfaceView found in child order, or null;
     * callers use the result without a null check.
     */
    private static GLSurfaceView findSurface(View v) {
        if (v instanceof GLSurfaceView) return (GLSurfaceView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GLSurfaceView found = findSurface(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Intent tapTemplate(Activity templates, int listId, int position) {
        RecyclerView rv = templates.findViewById(listId);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // at a fixed 1000 x 2000 before a row is looked up; a position outside that area would
        // give a null holder.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric records the started intent instead of launching it; getNextStartedActivity
        // takes it off the queue and returns it.
        return shadowOf(templates).getNextStartedActivity();
    }

    /** Home -> mixer -> the first grid (or curve) template -> its editor. */
    private static BaseCollageActivity openEditor(boolean curve) {
        HomeActivity home = TestSupport.startHome();
        Activity templates = TestSupport.open(TestSupport.click(home, R.id.btn_video_mixer));
        // Always takes position 0 of the chosen list, the first grid or curve template.
        return TestSupport.open(tapTemplate(templates, curve ? R.id.template_curves_rv : R.id.template_layouts_rv, 0));
    }

    /**
     * In this file mediaType 1 marks a video clip and 0 a photo.
     */
    private static ImageModel model(String path, int mediaType) {
        ImageModel m = new ImageModel();
        m.path = path;
        m.mediaType = mediaType;
        return m;
    }

    /** An editor from the first template with two clips added through the picker, drawn once. */
    private BaseCollageActivity editorWithClips(boolean curve, boolean soundInA) throws Exception {
        // Clip a is landscape 160 x 120 at 20 frames (2 s), with audio only when asked; clip b is
        // portrait 120 x 160 at 10 frames (1 s) with no audio.
        a = makeClip("a.mp4", 160, 120, 20, soundInA);
        b = makeClip("b.mp4", 120, 160, 10, false);
        BaseCollageActivity editor = openEditor(curve);
        // The Add button returns the picker intent, and its result is delivered by hand because no
        // picker runs.
        Intent pick = TestSupport.click(editor, R.id.action_add);
        ArrayList<ImageModel> models = new ArrayList<>();
        models.add(model(a, 1));
        models.add(model(b, 1));
        // Both models travel under INTENT_IMAGE_MODELS, as the picker would return them, which
        // fills the template's two parts in order.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("INTENT_IMAGE_MODELS", models));
        // The drawn frame is needed before tests tap the surface or export.
        drawFrame(editor);
        return editor;
    }

    /**
     * Clip paths set by editorWithClips and compared later with the editor's audio paths and
     * export extras.
     */
    private String a, b;

    /** Done, then OK in the resolution dialog: the intent of the generator screen. */
    private static Intent done(BaseCollageActivity editor) {
        editor.findViewById(R.id.action_done).performClick();
        // Idling lets the resolution dialog show before its positive button is found.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click queues the generator start on the main thread; idling again makes the
        // intent available.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(editor).getNextStartedActivity();
    }

    /** A tap on the surface at the centre of the left (x 0.25) or right (x 0.75) half. */
    private static void tapPart(Activity editor, float x) {
        GLSurfaceView view = findSurface(editor.getWindow().getDecorView());
        // A tap at x scaled to the 720 px surface width and y 360, its vertical centre; the up
        // event comes 10 ms later at the same point, so the gesture reads as a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 720 * x, 360, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 720 * x, 360, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment panel(BaseCollageActivity editor, int container) {
        // Idling first commits pending fragment transactions, without which findFragmentById could
        // return the old panel or null.
        shadowOf(Looper.getMainLooper()).idle();
        return editor.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void templatesOpenTheEditors() {
        HomeActivity home = TestSupport.startHome();
        Activity templates = TestSupport.open(TestSupport.click(home, R.id.btn_video_mixer));
        // The mixer button opens CollageTemplateActivity, the screen that holds both template
        // lists.
        assertEquals(com.velsavex.videolib.CollageTemplateActivity.class, templates.getClass());
        Intent grid = tapTemplate(templates, R.id.template_layouts_rv, 0);
        Intent curve = tapTemplate(templates, R.id.template_curves_rv, 0);
        assertEquals(com.velsavex.videolib.CollageDVideoActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(com.velsavex.videolib.CollageSVideoActivity.class.getName(), curve.getComponent().getClassName());
        for (Intent editor : new Intent[]{grid, curve}) {
            // The first template of each list has two parts, and the index extra is 0 because
            // position 0 was tapped.
            assertEquals(2, editor.getIntExtra("INTENT_NUM_OF_PARTS", 0));
            assertEquals(0, editor.getIntExtra("INTENT_TEMPLATE_INDEX", -1));
            assertTrue(editor.getStringExtra("INTENT_OUT_PATH").endsWith(".mp4"));
            BaseCollageActivity opened = TestSupport.open(editor);
            // Opening each intent proves the editor starts empty with Add visible.
            assertEquals(View.VISIBLE, opened.findViewById(R.id.action_add).getVisibility());
        }
    }

    @Test
    public void cancelLeavesAnEmptyEditorAndAsksBeforeDroppingClips() throws Exception {
        BaseCollageActivity empty = openEditor(false);
        // With no clips added, Cancel finishes the editor at once.
        drawFrame(empty);
        empty.findViewById(R.id.action_cancel).performClick();
        assertTrue(empty.isFinishing());

        BaseCollageActivity editor = editorWithClips(false, false);
        // With clips present, Cancel shows a dialog and leaves the editor open.
        editor.findViewById(R.id.action_cancel).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
    }

    private static Intent nextService(Application app, String action) {
        // Takes the next queued service intent and checks its action; if none was started the
        // result is null and the test fails there.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void exportWritesTheCollageMp4AndDoneClosesTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseCollageActivity editor = editorWithClips(false, false);
        Intent toGenerator = done(editor);
        assertEquals(CollageMediaService.class, toGenerator.getSerializableExtra("INTENT_SERVICE_CLASS"));
        String out = toGenerator.getStringExtra("INTENT_OUT_PATH");

        Activity generator = TestSupport.open(toGenerator);
        // Opening the generator queues an ACTION_START service intent.
        Intent start = nextService(app, "ACTION_START");
        // Robolectric records started services but doesn't run them, so the service is built and
        // fed its start commands by hand, with start IDs 1 and 2.
        Service service = Robolectric.buildService(CollageMediaService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        service.onStartCommand(nextService(app, "ACTION_CONNECT"), 0, 2);
        // The FFmpeg collage export takes some seconds.
        long end = System.currentTimeMillis() + 120000;
        // Waits until the service stops itself or 120 s pass, idling the main looper so status
        // updates posted by the export reach the generator screen.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle delivers updates posted after the service stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Video saved: " + out, ((TextView) generator.findViewById(R.id.generator_status_tv)).getText().toString());
        // Two parts side by side at 720x720; parallel play lasts as long as the longer 2 s clip at its 10 fps.
        try (FFmpegFrameGrabber video = new FFmpegFrameGrabber(out)) {
            video.start();
            assertEquals(720, video.getImageWidth());
            assertEquals(720, video.getImageHeight());
            assertEquals(21, video.getLengthInFrames());
            // The 50,000 µs tolerance is half of one 100 ms frame at 10 fps.
            assertEquals(2100000, video.getLengthInTime(), 50000);
        }
        assertEquals(View.VISIBLE, generator.findViewById(R.id.generator_done_ll).getVisibility());
        assertEquals(View.GONE, generator.findViewById(R.id.generator_cancel).getVisibility());
        // The finished export posts a notification with ID 123, whose content intent carries
        // status 5.
        Notification ready = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(123);
        assertEquals("Video Ready", ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(5, shadowOf(ready.contentIntent).getSavedIntent().getIntExtra("INTENT_SERVICE_STATUS", 0));

        // Play opens the player on the file; Done hands INTENT_DONE_TO_FINISH to the editor, which closes too.
        Intent play = TestSupport.click(generator, R.id.generator_play);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(out), play.getSerializableExtra("INTENT_FILE"));
        generator.findViewById(R.id.generator_done).performClick();
        assertTrue(generator.isFinishing());
        Intent result = shadowOf(generator).getResultIntent();
        assertTrue(result.getBooleanExtra("INTENT_DONE_TO_FINISH", false));
        // Robolectric doesn't return results between activities, so the generator's result is
        // passed to the editor by hand.
        shadowOf(editor).receiveResult(toGenerator, shadowOf(generator).getResultCode(), result);
        assertTrue(editor.isFinishing());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("INTENT_DONE_TO_FINISH", false));
    }

    @Test
    public void partsTakeMediaFromThePickers() throws Exception {
        BaseCollageActivity editor = editorWithClips(false, false);
        // Each of the two video parts adds one audio path.
        assertEquals(2, editor.getAudioPaths().length);
        // All parts are filled: Add starts no picker.
        assertNull(TestSupport.click(editor, R.id.action_add));

        // The right half holds the second part, clip b.
        tapPart(editor, 0.75f);
        View part = panel(editor, R.id.editor_fl).getView();
        part.findViewById(R.id.part_photo_btn).performClick();
        Intent photoPick = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.velsavex.videolib.MultiPhotoSelectorActivity.class.getName(), photoPick.getComponent().getClassName());
        // A photo in the second part leaves only a's path, since a photo part adds no audio path.
        shadowOf(editor).receiveResult(photoPick, Activity.RESULT_OK, new Intent().putExtra("INTENT_PATHS", new String[]{a + ".jpg"}));
        assertArrayEquals(new String[]{a}, editor.getAudioPaths());

        part.findViewById(R.id.part_video_btn).performClick();
        Intent videoPick = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.velsavex.videolib.MultiVideoSelectorActivity.class.getName(), videoPick.getComponent().getClassName());
        assertEquals("ACTION_PICK", videoPick.getAction());
        // Picking b again as a video restores both audio paths in part order.
        shadowOf(editor).receiveResult(videoPick, Activity.RESULT_OK, new Intent().putExtra("INTENT_PATHS", new String[]{b}));
        assertArrayEquals(new String[]{a, b}, editor.getAudioPaths());
    }

    @Test
    public void partIsTrimmedAndPlayed() throws Exception {
        BaseCollageActivity editor = editorWithClips(false, false);
        // The left half holds clip a, 20 frames long.
        tapPart(editor, 0.25f);
        panel(editor, R.id.editor_fl).getView().findViewById(R.id.part_trim_btn).performClick();
        Fragment trim = panel(editor, R.id.full_fl);
        // Both values are a's registered 2000 ms, so the trim starts out covering the whole clip.
        assertEquals(2000, trim.getArguments().getInt("BUNDLE_VIDEO_LENGTH"));
        assertEquals(2000, trim.getArguments().getInt("BUNDLE_VIDEO_END_TIME"));
        trim.getView().findViewById(R.id.action_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Done without moving the trim handles keeps the full 2000 ms, shown as 2.0 s.
        assertEquals("2.0 s", ((TextView) editor.findViewById(R.id.action_tv)).getText().toString());

        // The play icon over a video part plays it in a dialog.
        ViewGroup videoRl = editor.findViewById(R.id.video_rl);
        View icon = null;
        // Keeps the last ImageButton child of video_rl, taken as the play icon over the selected
        // video part.
        for (int i = 0; i < videoRl.getChildCount(); i++) {
            if (videoRl.getChildAt(i) instanceof ImageButton) icon = videoRl.getChildAt(i);
        }
        icon.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.play_vv));
    }

    @Test
    public void partAudioBecomesTheMusic() throws Exception {
        BaseCollageActivity editor = editorWithClips(false, true);
        editor.findViewById(R.id.btn_editor_music).performClick();
        // Only clip a has sound, yet the list has a row for each video part.
        panel(editor, R.id.editor_fl).getView().findViewById(R.id.part_audio_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The music list lives in a DialogFragment tagged "1", so its Dialog is searched, not the
        // activity.
        Dialog dialog = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("1")).getDialog();
        RecyclerView rv = dialog.findViewById(R.id.music_list_rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // One row per video part; a tap previews the row, then "use" makes its sound the music.
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The preview click can change the list, so it is laid out again before row 0's holder is
        // found.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_music_use).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Using row 0's sound sends clip a's path as the export's audio.
        assertEquals(a, done(editor).getStringExtra("INTENT_AUDIO_PATH"));
    }

    @Test
    public void backgroundAndBordersReachTheExport() throws Exception {
        BaseCollageActivity editor = editorWithClips(false, false);
        editor.findViewById(R.id.btn_editor_adjust).performClick();
        View bg = panel(editor, R.id.editor_fl).getView();
        ((ViewGroup) bg.findViewById(R.id.bg_colors_ll)).getChildAt(1).performClick();
        SeekBar width = bg.findViewById(R.id.border_width_sb);
        // Progress 50 on the width bar comes out as 0.05 and progress 20 on the radius bar as 0.1
        // in the export extras.
        shadowOf(width).getOnSeekBarChangeListener().onProgressChanged(width, 50, true);
        SeekBar radius = bg.findViewById(R.id.border_radius_sb);
        shadowOf(radius).getOnSeekBarChangeListener().onProgressChanged(radius, 20, true);
        Intent gen = done(editor);
        // Picking the second colour swatch sets background type 3 with colour black.
        assertEquals(3, gen.getIntExtra("INTENT_VIDEO_BG_TYPE", 0));
        assertEquals(Color.BLACK, gen.getIntExtra("INTENT_VIDEO_BG_COLOR", 0));
        assertEquals(0.05f, gen.getFloatExtra("INTENT_VIDEO_BORDER_WIDTH", 0), 1e-6);
        assertEquals(0.1f, gen.getFloatExtra("INTENT_VIDEO_BORDER_RADIUS", 0), 1e-6);
        // Back from the generator screen.
        ReflectionHelpers.callInstanceMethod(editor, "onPause");
        ReflectionHelpers.callInstanceMethod(editor, "onResume");

        bg.findViewById(R.id.bg_photo_btn).performClick();
        Intent photoPick = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.velsavex.videolib.MultiPhotoSelectorActivity.class.getName(), photoPick.getComponent().getClassName());
        shadowOf(editor).receiveResult(photoPick, Activity.RESULT_OK, new Intent().putExtra("INTENT_PATHS", new String[]{a + ".jpg"}));
        gen = done(editor);
        // A background photo switches the type to 2 and sends the picked path.
        assertEquals(2, gen.getIntExtra("INTENT_VIDEO_BG_TYPE", 0));
        assertEquals(a + ".jpg", gen.getStringExtra("INTENT_VIDEO_BG_PATH"));
    }

    @Test
    public void tapInACurvePartSelectsThatPart() {
        HomeActivity home = TestSupport.startHome();
        Activity templates = TestSupport.open(TestSupport.click(home, R.id.btn_video_mixer));
        // Curve position 1 is a two-part template whose divider is slanted.
        BaseCollageActivity editor = TestSupport.open(tapTemplate(templates, R.id.template_curves_rv, 1)); // Slant
        drawFrame(editor);
        // right of the slanted divider, inside the left part's bounds
        tapPart(editor, 0.65f);
        com.velsavex.corevideo.render2.CollageSurface surface =
                (com.velsavex.corevideo.render2.CollageSurface) findSurface(editor.getWindow().getDecorView());
        // The selected overlay is index 1, so the tap is judged against the slanted divider, not
        // the part's rectangle.
        assertEquals(surface.getOverlays().get(1), surface.getSelectedOverlay());
    }

    @Test
    public void layoutChangeMovesTheParts() throws Exception {
        BaseCollageActivity editor = editorWithClips(true, false);
        editor.findViewById(R.id.btn_editor_layout).performClick();
        GridView grid = panel(editor, R.id.editor_fl).getView().findViewById(R.id.ops_gv);
        // Clicks grid item 1 with no child view; the export then carries layout index 201.
        grid.performItemClick(null, 1, 1);
        assertEquals(201, done(editor).getIntExtra("INTENT_LAYOUT_INDEX", 0));
    }

    @Test
    public void photoOnlyCollageBecomesAClip() throws Exception {
        String photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg").getPath();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // Writes a real 64 x 48 JPEG so the app can decode the photo.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BaseCollageActivity editor = openEditor(false);
        Intent pick = TestSupport.click(editor, R.id.action_add);
        ArrayList<ImageModel> models = new ArrayList<>();
        // Both parts take the same photo, marked with mediaType 0, so the collage holds no video.
        models.add(model(photo, 0));
        models.add(model(photo, 0));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("INTENT_IMAGE_MODELS", models));
        drawFrame(editor);
        editor.findViewById(R.id.action_done).performClick();
        // Waits until the editor starts the generator or shows a dialog, since turning the photos
        // into clips happens off the main thread.
        TestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        // The first photo became a 5 s clip (no audio: the 5 s minimum) and goes out as a video part.
        Intent gen = shadowOf(editor).getNextStartedActivity();
        VideoPart first = gen.<VideoPart>getParcelableArrayListExtra("INTENT_VIDEO_PARTS").get(0);
        assertTrue(first.isVideo());
        assertTrue(first.getPath().endsWith(".mp4"));
        // 5,000,000 µs is the 5 s minimum clip length.
        assertEquals(5000000, first.getDurationUs());
    }
}
