/*
 * Drives the video editor end to end under Robolectric, reaching it as a user would: the home
 * screen, a tool button, then the intent the picker forwards for the picked video. Test clips are
 * real short MPEG-4 files written with JavaCV. Their reported size, duration and rotation come
 * from metadata registered with Robolectric's media shadows, so the editor sees sizes such as
 * 640x360 although the encoded frames are 64x64. Helpers read private editor fields by reflection,
 * idle the main looper after each UI step so posted work and fragment transactions run, and build
 * touches and user seeks. Export is checked through the activity started for result, and the
 * helpers drain that queue first so the next entry read belongs to the current step. Preferences
 * set through AppPrefs, such as whether to ask for a resolution and which one is stored, change
 * what Done does.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.jaygoo.widget.RangeSeekBar;
import com.velsavex.TestSupport;
import com.velsavex.corephoto.gl.view.SurfaceViewBase;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.base.BaseMediaActivity;
import com.velsavex.corevideo.base.BaseVideoUIActivity;
import com.velsavex.corevideo.base.fragment.base.FragmentFilter;
import com.velsavex.corevideo.base.fragment.base.FragmentMenu;
import com.velsavex.corevideo.base.fragment.base.FragmentMusic;
import com.velsavex.corevideo.base.fragment.base.FragmentRatios;
import com.velsavex.corevideo.base.fragment.base.FragmentTrim;
import com.velsavex.corevideo.base.fragment.textstickers.FragmentOverlayTrim;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.model.item.OverlayItem;
import com.velsavex.corevideo.model.item.TimedOverlay;
import com.xcsz.module.base.AppPrefs;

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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The video editor (BaseVideoUIActivity -> BaseAudioActivity -> BaseMediaActivity) reached from the home screen:
 * home -> speed button -> video picker -> editor with the intent the picker forwards.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * The Robolectric application; its cache directory holds every generated clip and music path
     * the tests use.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants both the per-type media read permissions and the older external-storage one up
        // front, so permission checks in the picker and editor pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A real 64x64 MP4 of frames/10 s, registered with the media shadows as a width x height video. */
    private String clip(String name, int frames, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Always writes 64x64 frames with no audio channels (the last argument); the width and
        // height the caller passes only reach the metadata below, never the encoded file.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 64, 0)) {
            recorder.setFormat("mp4");
            // MPEG-4 Part 2 matches the video/mp4v-es track format registered with the extractor
            // shadow further down.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            // At 10 fps each frame lasts 100 ms, so 30 frames make a 3 s file; the same frame
            // object is recorded each time, as only the frame count matters here.
            recorder.setFrameRate(10);
            recorder.start();
            Frame frame = new Frame(64, 64, Frame.DEPTH_UBYTE, 3);
            for (int i = 0; i < frames; i++) recorder.record(frame);
            recorder.stop();
        }
        // The metadata shadow is keyed by the Uri form of the file, while the extractor shadow
        // below is keyed by the plain path, so each of the editor's two lookups finds its own
        // entry.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        // Duration follows the frame count at 100 ms per frame, so 30 frames give 3000 and 20
        // frames give 2000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + frames * 100);
        // Every clip reports a 90 degree rotation, which openTurnsThePickedVideoIntoAClip expects
        // to find copied into the clip model.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // Gives the extractor one 64x64 video track, so the file counts as having a video stream.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createVideoFormat("video/mp4v-es", 64, 64), new byte[16]);
        return file.getPath();
    }

    /** Home -> the tool's button -> the picker's forward: the intent the picker sends for the picked video. */
    private static Intent pick(int homeButton, String path) {
        // Each call starts a fresh home activity; clicking the tool button yields the intent it
        // started, which is the picker's.
        Activity home = TestSupport.startHome();
        Intent picker = TestSupport.click(home, homeButton);
        // The picker names the activity it forwards to in ACTION_FORWARD_ACTIVITY, so the forward
        // intent is built here without running the picker.
        Intent forward = new Intent(home, (Class<?>) picker.getSerializableExtra("ACTION_FORWARD_ACTIVITY"));
        ImageModel model = new ImageModel();
        // mediaType 1 marks the entry as a video; invalidVideoShowsTheDialogAndLeaves sets it to 0
        // to get an entry that is not one.
        model.mediaType = 1;
        model.path = path;
        ArrayList<ImageModel> picks = new ArrayList<>();
        picks.add(model);
        // The path travels twice, as INTENT_PATHS and inside the image models; tests that remove
        // INTENT_PATHS make the editor use the model list alone.
        forward.putExtra("INTENT_PATHS", new String[]{path});
        forward.putParcelableArrayListExtra("INTENT_IMAGE_MODELS", picks);
        return forward;
    }

    private static BaseMediaActivity openSpeed(String path) {
        // The home speed button leads to SpeedMediaActivity, as openTurnsThePickedVideoIntoAClip
        // asserts.
        return TestSupport.open(pick(R.id.btn_home_speed, path));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, Class<?> owner, String name) throws Exception {
        // getDeclaredField looks only at the owner class, so owner must be the class that declares
        // the field, for example BaseMediaActivity for exoPlayer even when the target is a
        // subclass instance.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    private static Fragment panel(FragmentActivity activity, int containerId) {
        // Idles first so pending fragment transactions commit; without it a panel shown by the
        // last click may not be attached yet and the lookup returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    private static SurfaceViewBase surface(BaseMediaActivity editor) throws Exception {
        // The preview surface view is a private field declared on BaseVideoUIActivity.
        return field(editor, BaseVideoUIActivity.class, "mSurfaceView");
    }

    /** The player the surface hook made, once it is ready. */
    private static SimpleExoPlayer startPreview(BaseMediaActivity editor) throws Exception {
        // Calling the surface-ready hook directly, as the GL view would, makes the editor build
        // its ExoPlayer.
        editor.onSurfaceReady(new SurfaceTexture(1));
        SimpleExoPlayer player = field(editor, BaseMediaActivity.class, "exoPlayer");
        // Waits for ExoPlayer state 3 (STATE_READY) and a filled duration label, since callers
        // read both straight after.
        TestSupport.waitFor(() -> player.getPlaybackState() == 3
                && ((TextView) editor.findViewById(R.id.action_tv)).getText().length() > 0);
        return player;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant and meta state is 0; each call sends a
        // single event, so a gesture needs a DOWN, any MOVEs and an UP.
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycles the obtained event, then idles so anything the view posted while handling it
        // runs before the caller asserts.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the thumb nearest to value 'from' to value 'to' on a laid-out range bar over [min, max]. */
    private static void drag(RangeSeekBar bar, float min, float max, float from, float to) {
        // Takes the thumb radius as a quarter of the bar height, so the usable track runs from
        // paddingLeft + r to width - paddingRight - r and values map linearly across it.
        float r = bar.getHeight() / 4f;
        float start = bar.getPaddingLeft() + r;
        float end = bar.getWidth() - bar.getPaddingRight() - r;
        // Example: width 400, height 40 and no padding give r 10 and a track from 10 to 390; on
        // [0, 3], dragging 3 to 2 presses at x 390 and moves and lifts at 10 + 2/3 * 380, about
        // 263.
        touch(bar, MotionEvent.ACTION_DOWN, start + (from - min) / (max - min) * (end - start), 1);
        touch(bar, MotionEvent.ACTION_MOVE, start + (to - min) / (max - min) * (end - start), 1);
        touch(bar, MotionEvent.ACTION_UP, start + (to - min) / (max - min) * (end - start), 1);
    }

    private static void userSeek(SeekBar bar, int progress) {
        // setProgress alone reports the change with fromUser false, so the listener is called
        // again with fromUser true to match a drag by the user.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Done with the resolution question turned off: the intent started for result 102. */
    private static Intent done(Activity editor) {
        // Clears earlier starts first, so a null result below means this Done started nothing.
        drain(editor);
        // With the resolution question off, Done starts the export at once instead of showing the
        // resolution dialog.
        AppPrefs.getInstance().putBoolean("PREF_ALWAYS_ASK_RESO", false);
        editor.findViewById(R.id.action_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(editor).getNextStartedActivityForResult();
        // Null when Done starts nothing, as right after a text confirm or on a second Done before
        // a resume; callers assert on that.
        if (started == null) return null;
        // The editor starts the export with request code 102; any other started activity fails
        // here.
        assertEquals(102, started.requestCode);
        return started.intent;
    }

    /** Forgets the activities started so far (the next one looked at is the one the step starts). */
    private static void drain(Activity activity) {
        // Each call removes one entry from the shadow's queue of activities started for result;
        // the empty body loops until the queue is empty.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
    }

    /** Back to the menu (a new overlay shows its trim panel), then the sticker picker: picks every sticker it lets. */
    private static void addStickers(BaseMediaActivity editor) {
        // The sticker button exists only while the menu panel shows; after an earlier addStickers
        // the new overlay's trim panel is up, so back returns to the menu first.
        if (editor.findViewById(R.id.btn_editor_sticker) == null) editor.findViewById(R.id.back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_editor_sticker).performClick();
        // The sticker picker opens in the full-screen container, not in the panel container.
        View root = panel(editor, R.id.full_fl).getView();
        AdapterView<?> grid = root.findViewById(R.id.editor_sticker_gv);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks each grid cell once; how many stickers are kept depends on the editor's cap,
        // which stickerPanelAddsStickersUpToTen shows stopping the total at 10.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        // Confirming closes the picker and adds the chosen stickers; the final idle lets that
        // commit before the caller counts them.
        root.findViewById(R.id.editor_sticker_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void openTurnsThePickedVideoIntoAClip() throws Exception {
        // 30 frames at 100 ms give the 3000 ms duration asserted below; 640x360 is the metadata
        // size, not the encoded 64x64.
        String path = clip("open.mp4", 30, 640, 360);
        BaseMediaActivity editor = openSpeed(path);

        assertEquals(com.velsavex.videolib.SpeedMediaActivity.class, editor.getClass());
        assertFalse(editor.isFinishing());
        assertTrue(panel(editor, R.id.editor_fl) instanceof FragmentMenu);
        // mVideoModels holds one VideoClip per picked video.
        VideoClip[] clips = field(editor, BaseMediaActivity.class, "mVideoModels");
        assertEquals(1, clips.length);
        assertEquals(path, clips[0].path);
        assertEquals(640, clips[0].width);
        assertEquals(360, clips[0].height);
        // Width, height and rotation come straight from the registered metadata; a fresh clip's
        // window is the whole file, start 0 to end 3000.
        assertEquals(90, clips[0].rotation);
        assertEquals(3000, clips[0].durationMs);
        assertEquals(0, clips[0].startMs);
        assertEquals(3000, clips[0].endMs);
    }

    @Test
    public void invalidVideoShowsTheDialogAndLeaves() throws Exception {
        // unknown to the platform reader, and a file the reader knows without a video stream
        File noVideo = new File(app.getCacheDir(), "audio-only.mp4");
        // No file is written for audio-only.mp4; it exists only as shadow entries with zero width
        // and height and a single audio track.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(noVideo));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(noVideo.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[16]);
        // missing.mp4 has no shadow entries at all, so the reader knows nothing about it, while
        // audio-only.mp4 is known but has no video.
        for (String path : new String[]{new File(app.getCacheDir(), "missing.mp4").getPath(), noVideo.getPath()}) {
            BaseMediaActivity editor = openSpeed(path);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(path, dialog);
            assertTrue(dialog.isShowing());
            // The video seek bar is absent, so the editor UI was not built for the invalid pick.
            assertNull(editor.findViewById(R.id.video_sb));
            // Confirming the dialog finishes the editor for both paths.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(path, editor.isFinishing());
        }
        // a picked entry that is not a video gets no clip: the same dialog, no crash
        Intent forward = pick(R.id.btn_home_speed, noVideo.getPath());
        // Without INTENT_PATHS the editor relies on the model list, where mediaType 0 leaves no
        // video to turn into a clip.
        forward.removeExtra("INTENT_PATHS");
        ((ImageModel) forward.getParcelableArrayListExtra("INTENT_IMAGE_MODELS").get(0)).mediaType = 0;
        BaseMediaActivity editor = TestSupport.open(forward);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(editor.findViewById(R.id.video_sb));
    }

    @Test
    public void previewPlaysTheClipOnTheSurface() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("preview.mp4", 30, 640, 360));
        SimpleExoPlayer player = startPreview(editor);

        // The duration label shows seconds with one decimal, so 3000 ms reads 3.0 s.
        assertEquals("3.0 s", ((TextView) editor.findViewById(R.id.action_tv)).getText().toString());
        assertEquals(3000, player.getDuration());

        // Play and pause swap which of the two icons is visible and set playWhenReady.
        editor.findViewById(R.id.play_iv).performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.pause_iv).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.play_iv).getVisibility());

        editor.findViewById(R.id.pause_iv).performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.play_iv).getVisibility());

        // Progress 50 lands at 1500 ms of the 3000 ms clip, so the bar works in hundredths of the
        // clip length.
        userSeek(editor.findViewById(R.id.video_sb), 50);
        assertEquals(1500, player.getCurrentPosition());

        // Replay restarts from the beginning and plays; the 200 ms bound leaves room for playback
        // that advances before the read.
        editor.findViewById(R.id.replay_iv).performClick();
        assertTrue(player.getPlayWhenReady());
        assertTrue(player.getCurrentPosition() < 200);

        // the surface going away releases the player
        editor.onSurfaceDestroyed();
        // Release shows as a null exoPlayer field.
        assertNull(field(editor, BaseMediaActivity.class, "exoPlayer"));
    }

    @Test
    public void seeksWhilePausedReachThePreviewOnce() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("seek.mp4", 30, 640, 360));
        SimpleExoPlayer player = startPreview(editor);
        SeekBar bar = editor.findViewById(R.id.video_sb);
        SurfaceTexture st = new SurfaceTexture(2);
        // Counts only seek discontinuities, so the count below is the number of seeks the editor
        // actually made.
        int[] seeks = new int[1];
        player.addListener(new Player.EventListener() {
            @Override
            public void onPositionDiscontinuity(int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks[0]++;
            }
        });

        // a drag: the newer target waits for the first seek's frame, then is sought once
        userSeek(bar, 50);
        userSeek(bar, 70);
        // Progress 70 is 2100 ms; the first target, 50 or 1500 ms, was sought at once and 70 was
        // held, so two seeks happen in all, not one per bar change.
        editor.onFrameAvailable(st);
        editor.onFrameAvailable(st);
        assertEquals(2100, player.getCurrentPosition());
        assertEquals(2, seeks[0]);
        // a later tap, after the seek has landed, moves the preview too
        userSeek(bar, 20);
        // Progress 20 maps to 600 ms, so after the held seek landed the next change goes straight
        // through.
        assertEquals(600, player.getCurrentPosition());
    }

    /** Runs the step on another thread, as the GL thread calls the surface hooks, and rethrows what it threw. */
    private static void onGlThread(Runnable step) throws Exception {
        // The array carries the throwable out of the lambda, since an exception thrown on a plain
        // thread does not fail the test by itself.
        Throwable[] thrown = new Throwable[1];
        Thread gl = new Thread(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        gl.start();
        // join waits for the step and makes its writes visible before thrown is read.
        gl.join();
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    @Test
    public void previewHooksWorkFromTheGlThread() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("gl.mp4", 30, 640, 360));
        // Here the player is created by a call made off the main thread.
        onGlThread(() -> editor.onSurfaceReady(new SurfaceTexture(1)));
        SimpleExoPlayer player = field(editor, BaseMediaActivity.class, "exoPlayer");
        TestSupport.waitFor(() -> player.getPlaybackState() == 3);
        // The test fails if requestUpdate throws when called from the GL thread.
        onGlThread(editor::requestUpdate);

        editor.findViewById(R.id.play_iv).performClick();
        assertTrue(player.getPlayWhenReady());
        // Release from the GL thread still clears the exoPlayer field.
        onGlThread(editor::onSurfaceDestroyed);
        assertNull(field(editor, BaseMediaActivity.class, "exoPlayer"));
    }

    @Test
    public void trimEditsTheClipOnScreen() throws Exception {
        // The square tool gets two clips, 3000 ms and, from 20 frames, 2000 ms.
        Intent forward = pick(R.id.btn_video_square, clip("first.mp4", 30, 640, 360));
        ArrayList<ImageModel> picks = forward.getParcelableArrayListExtra("INTENT_IMAGE_MODELS");
        ImageModel second = new ImageModel();
        second.mediaType = 1;
        second.path = clip("second.mp4", 20, 640, 360);
        picks.add(second);
        // Removing INTENT_PATHS makes the two-entry model list the only source of clips.
        forward.removeExtra("INTENT_PATHS");
        forward.putParcelableArrayListExtra("INTENT_IMAGE_MODELS", picks);
        BaseMediaActivity editor = TestSupport.open(forward);
        SimpleExoPlayer player = startPreview(editor);

        // Window index 1 is the second clip in the player's playlist, 500 ms into it.
        player.seekTo(1, 500); // the playlist moves on to clip 2
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_editor_trim).performClick();
        FragmentTrim trim = (FragmentTrim) panel(editor, R.id.editor_fl);
        // The trim panel gets the length of the clip on screen, 2000 ms, not the first clip's 3000
        // ms.
        assertEquals(2000, trim.getArguments().getInt(FragmentTrim.BUNDLE_VIDEO_LENGTH));
    }

    @Test
    public void clipLongerThan36MinutesStillPreviews() throws Exception {
        // its end in microseconds (2 400 000 000) does not fit in an int
        String path = clip("long.mp4", 30, 640, 360);
        // Overrides only the duration metadata, to 2 400 000 ms or 40 minutes; Integer.MAX_VALUE,
        // 2 147 483 647 microseconds, is about 35.8 minutes.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(new File(path))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2400000");
        BaseMediaActivity editor = openSpeed(path);
        SimpleExoPlayer player = startPreview(editor);
        // The label follows the 2400 s metadata duration, while the player reports the real 3 s
        // file.
        assertEquals("2400.0 s", ((TextView) editor.findViewById(R.id.action_tv)).getText().toString());
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void filterPanelAppliesTheChosenEffect() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("filter.mp4", 30, 640, 360));
        // Opening a panel shows the back button, which the menu keeps hidden.
        editor.findViewById(R.id.btn_editor_filter).performClick();
        FragmentFilter filter = (FragmentFilter) panel(editor, R.id.editor_fl);
        assertNotNull(filter);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.back_btn).getVisibility());
        AdapterView<?> grid = filter.getView().findViewById(R.id.ops_gv);
        // One grid cell per effect, and more than one so that index 1 is a real choice.
        assertEquals(editor.getEffects().size(), grid.getCount());
        assertTrue(grid.getCount() > 1);
        // Forces the busy indicator on so the check below shows that applying the effect hides it.
        editor.findViewById(R.id.busy_pb).setVisibility(View.VISIBLE);

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, filter.getCurIndex());
        // The chosen effect object itself is stored as curEffect.
        assertEquals(editor.getEffects().get(1), field(editor, BaseVideoUIActivity.class, "curEffect"));
        assertEquals(View.GONE, editor.findViewById(R.id.busy_pb).getVisibility());
        // the preview draws the video frames with the effect: run the GL thread's hooks as it would
        SurfaceViewBase view = surface(editor);
        // getDeclaredMethod on the runtime class finds these GL callbacks only if that class
        // declares them; invoking them in order sets up the GL state and then draws one frame.
        java.lang.reflect.Method created = view.getClass().getDeclaredMethod("onMySurfaceCreated");
        java.lang.reflect.Method frame = view.getClass().getDeclaredMethod("renderContent");
        created.setAccessible(true);
        frame.setAccessible(true);
        created.invoke(view);
        frame.invoke(view);
        // fragmentSource is declared on the GlOverlay base class, so the video layer's shader text
        // is read through that class.
        String shader = field(field(view, view.getClass(), "videoLayer"),
                com.velsavex.corephoto.gl.overlay.base.GlOverlay.class, "fragmentSource");
        // samplerExternalOES is the GLSL type for sampling an external texture such as a
        // SurfaceTexture's, so the layer draws video frames with the effect's shader text inside
        // it.
        assertTrue(shader.contains("samplerExternalOES"));
        assertTrue(shader.contains(editor.getEffects().get(1).getMainShader()));
    }

    @Test
    public void ratioPanelRefitsThePreview() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("ratio.mp4", 30, 640, 360));
        editor.findViewById(R.id.btn_editor_ratio).performClick();
        assertTrue(panel(editor, R.id.editor_fl) instanceof FragmentRatios);
        // Ratio choices use the same ops_gv grid id as the filter panel.
        AdapterView<?> grid = panel(editor, R.id.editor_fl).getView().findViewById(R.id.ops_gv);

        grid.performItemClick(grid.getChildAt(2), 2, 2); // 16:9
        shadowOf(Looper.getMainLooper()).idle();

        // The surface view's layout size takes the chosen ratio, 1.78 within 0.02.
        ViewGroup.LayoutParams params = surface(editor).getLayoutParams();
        assertEquals(16f / 9, (float) params.width / params.height, 0.02f);
        // The export carries the ratio as well: with a 720 height the width comes out near 1280.
        Intent generator = done(editor);
        int w = generator.getIntExtra("INTENT_VIDEO_WIDTH", 0);
        int h = generator.getIntExtra("INTENT_VIDEO_HEIGHT", 0);
        assertEquals(720, h);
        assertEquals(16f / 9, (float) w / h, 0.02f);
    }

    @Test
    public void textPanelAddsATextOverlay() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("text.mp4", 30, 640, 360));
        editor.findViewById(R.id.btn_editor_text).performClick();
        // The text editor opens full screen, in full_fl.
        View root = panel(editor, R.id.full_fl).getView();
        ((EditText) root.findViewById(R.id.editor_text_et)).setText("Hello");
        root.findViewById(R.id.editor_text_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming removes the full-screen editor, adds one text overlay, selects it on the
        // surface and shows its timing panel.
        assertNull(panel(editor, R.id.full_fl));
        List<TimedOverlayClip> texts = editor.getTexts();
        assertEquals(1, texts.size());
        assertEquals(texts.get(0), surface(editor).getSelectedOverlay());
        assertTrue(panel(editor, R.id.editor_fl) instanceof FragmentOverlayTrim);
        Intent generator = done(editor);
        // Done right after a confirm is ignored
        assertNull(generator);
    }

    @Test
    public void stickerPanelAddsStickersUpToTen() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("sticker.mp4", 30, 640, 360));
        addStickers(editor);
        assertEquals(6, editor.getStickers().size());
        // Sticker paths are relative, under stickers/.
        assertTrue(editor.getStickers().get(0).getPath().startsWith("stickers/"));

        // six are there, so only four more may be picked
        addStickers(editor);
        assertEquals(10, editor.getStickers().size());
        // A third pass at 10 stickers adds nothing.
        addStickers(editor);
        assertEquals(10, editor.getStickers().size());
    }

    @Test
    public void musicPanelAddsAdjustsAndRemovesMusic() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("music.mp4", 30, 640, 360));
        String song = new File(app.getCacheDir(), "song.mp3").getPath();
        // The song's metadata entry uses Uri.parse of the raw path, unlike clip(), which uses
        // Uri.fromFile; the player entry below uses the plain path.
        DataSource source = DataSource.toDataSource(app, Uri.parse(song));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // The MediaPlayer shadow reports a 10 000 ms song with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(10000, 0));

        startPreview(editor);
        editor.findViewById(R.id.btn_editor_music).performClick();
        FragmentMusic music = (FragmentMusic) panel(editor, R.id.editor_fl);
        // The music panel gets the video length, 3000 ms.
        assertEquals(3000, music.getArguments().getInt(FragmentMusic.BUNDLE_VIDEO_LENGTH));
        drain(editor);
        music.getView().findViewById(R.id.music_add).performClick();
        // Adding music opens a content picker for any audio type under request code 101.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        assertEquals(101, picker.requestCode);

        // Delivers the picker's result as though it returned the song's path in INTENT_AUDIO_PATH.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("INTENT_AUDIO_PATH", song));
        shadowOf(Looper.getMainLooper()).idle();
        View root = music.getView();
        assertEquals("Song", editor.getAudioTitle());
        assertEquals("Song", ((TextView) root.findViewById(R.id.music_name_tv)).getText().toString());
        SeekBar range = root.findViewById(R.id.range_music_sb);
        assertEquals(View.VISIBLE, range.getVisibility());
        // The start bar works in whole seconds, so the 10 000 ms song gives a max of 10.
        assertEquals(10, range.getMax());

        userSeek(range, 3);  // start at 3 s
        userSeek(range, 8);  // 8 s + 3 s of video passes the 10 s song: back to 7
        assertEquals(7, range.getProgress());
        // Volume bars are percentages: 40 becomes 0.4 and 60 becomes 0.6 in the export.
        userSeek(root.findViewById(R.id.audio_volumn_sb), 40);
        userSeek(root.findViewById(R.id.video_volumn_sb), 60);
        Intent generator = done(editor);
        // The export carries the music settings: the path, the start in ms (7 s as 7000) and both
        // volumes.
        assertEquals(song, generator.getStringExtra("INTENT_AUDIO_PATH"));
        assertEquals(7000, generator.getIntExtra("INTENT_AUDIO_START", -1)); // the start the bar snapped to
        assertEquals(0.4f, generator.getFloatExtra("INTENT_AUDIO_VOLUME", 0), 1e-6);
        assertEquals(0.6f, generator.getFloatExtra("INTENT_VIDEO_VOLUME", 0), 1e-6);

        // Removing the music brings back the add button.
        root.findViewById(R.id.music_remove).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.music_add).getVisibility());
        // a track the player cannot open is refused
        String broken = new File(app.getCacheDir(), "broken.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(broken)),
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        // Opening this path in MediaPlayer throws IOException, so the editor refuses the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new java.io.IOException("unreadable"));
        root.findViewById(R.id.music_add).performClick();
        picker = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("INTENT_AUDIO_PATH", broken));
        shadowOf(Looper.getMainLooper()).idle();
        // The add button stays visible, so no track was set.
        assertEquals(View.VISIBLE, root.findViewById(R.id.music_add).getVisibility());
        // Resuming the editor lets Done start an export again after the earlier one, as doneRules
        // shows.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(editor);
        generator = done(editor);
        // The removed song and the refused track leave no audio path in the export.
        assertNull(generator.getStringExtra("INTENT_AUDIO_PATH"));
    }

    @Test
    public void trimPanelSetsTheClipWindow() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("trim.mp4", 30, 640, 360));
        SimpleExoPlayer player = startPreview(editor);
        editor.findViewById(R.id.btn_editor_trim).performClick();
        FragmentTrim trim = (FragmentTrim) panel(editor, R.id.editor_fl);
        // The trim panel gets the whole clip length, 3000 ms.
        assertEquals(3000, trim.getArguments().getInt(FragmentTrim.BUNDLE_VIDEO_LENGTH));
        RangeSeekBar bar = trim.getView().findViewById(R.id.range_trim_sb);
        VideoClip clip = ((VideoClip[]) field(editor, BaseMediaActivity.class, "mVideoModels"))[0];

        drag(bar, 0, 3, 3, 2); // end to 2 s
        // Bar positions are approximate, so the window is checked within 50 ms.
        assertEquals(2000, clip.endMs, 50);
        // The duration label follows the trim window, so 2000 ms reads 2.0 s.
        assertEquals("2.0 s", ((TextView) editor.findViewById(R.id.action_tv)).getText().toString());
        drag(bar, 0, 3, 0, 2); // start: held 2 s before the end
        // With the end at 2000 ms and a 2 s hold, 0 is the latest allowed start, so the drag
        // leaves the start there.
        assertEquals(0, clip.startMs, 50);

        // playing past the end on the last clip resets to the start (the frame hook enforces the trim)
        SurfaceTexture st = new SurfaceTexture(2);
        editor.onFrameAvailable(st);
        editor.findViewById(R.id.play_iv).performClick();
        // 2500 ms is past the 2000 ms end of the only clip.
        player.seekTo(0, 2500);
        editor.onFrameAvailable(st);
        // The frame hook paused playback and moved back to the trim start.
        assertFalse(player.getPlayWhenReady());
        assertEquals(clip.startMs, player.getCurrentPosition());
    }

    @Test
    public void overlayHandlesSelectMoveRotateScaleTrimAndRemove() throws Exception {
        // Built with an ActivityController instead of TestSupport.open so the same activity can be
        // paused and resumed later.
        ActivityController<com.velsavex.videolib.SpeedMediaActivity> controller = Robolectric.buildActivity(
                com.velsavex.videolib.SpeedMediaActivity.class, pick(R.id.btn_home_speed, clip("overlay.mp4", 30, 640, 360))).setup();
        BaseMediaActivity editor = controller.get();
        editor.findViewById(R.id.btn_editor_sticker).performClick();
        View root = panel(editor, R.id.full_fl).getView();
        AdapterView<?> grid = root.findViewById(R.id.editor_sticker_gv);
        // Picks only the first sticker in the grid.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        root.findViewById(R.id.editor_sticker_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceViewBase view = surface(editor);
        TimedOverlayItem sticker = editor.getStickers().get(0);
        // Base width stays 0 until the GL thread has read the sticker image, and the tap at the
        // centre below needs the sticker to have a size.
        TestSupport.waitFor(() -> sticker.getBaseWidth() > 0); // the GL thread reads its image
        View rotate = editor.findViewById(R.id.overlay_handle_rotate);
        View remove = editor.findViewById(R.id.overlay_handle_remove);
        // New stickers sit at the surface centre, and position is measured from there: after a
        // 40,20 move posX and posY read 40 and 20.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;

        // a tap on empty space drops the selection, a tap on the sticker selects it
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        assertNull(view.getSelectedOverlay());
        // With nothing selected the rotate handle is parked off screen at x -3000.
        assertEquals(-3000f, rotate.getX(), 0);
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_UP, cx, cy);
        assertEquals(sticker, view.getSelectedOverlay());
        assertTrue(rotate.getX() != -3000f);
        // Selecting a sticker shows its timing panel.
        assertTrue(panel(editor, R.id.editor_fl) instanceof FragmentOverlayTrim);

        // move
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_MOVE, cx + 40, cy + 20);
        touch(view, MotionEvent.ACTION_UP, cx + 40, cy + 20);
        assertEquals(40f, sticker.getPosX(), 0.5f);
        assertEquals(20f, sticker.getPosY(), 0.5f);

        // rotate handle: from 100 px right of the centre to 150 px below it: x1.5 and a quarter turn
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The sticker's centre in screen coordinates is the surface's screen origin plus the
        // surface centre plus the 40,20 move; the handle gesture is measured around this point.
        float scx = loc[0] + cx + 40, scy = loc[1] + cy + 20;
        touch(rotate, MotionEvent.ACTION_DOWN, scx + 100, scy);
        touch(rotate, MotionEvent.ACTION_MOVE, scx, scy + 150);
        assertEquals(1.5f, sticker.getScale(), 0.01f);
        assertEquals((float) (Math.PI / 2), sticker.getRotation(), 0.001f);

        // the trim bar sets the sticker's start and end
        RangeSeekBar bar = panel(editor, R.id.editor_fl).getView().findViewById(R.id.range_trim_sb);
        // On the 0 to 100 bar, 25 and 75 become start and end fractions of 0.25 and 0.75.
        drag(bar, 0, 100, 0, 25);
        drag(bar, 0, 100, 100, 75);
        assertEquals(0.25f, ((TimedOverlay) sticker).getStart(), 0.02f);
        assertEquals(0.75f, ((TimedOverlay) sticker).getEnd(), 0.02f);
        // after a pause the bar still shows that range: moving the end leaves the start
        controller.pause().resume();
        // Pressing at 75 grabs the end thumb, and moving it to 80 gives an end of 0.8.
        drag(bar, 0, 100, 75, 80);
        assertEquals(0.25f, ((TimedOverlay) sticker).getStart(), 0.02f);
        assertEquals(0.8f, ((TimedOverlay) sticker).getEnd(), 0.02f);

        // A press on the remove handle is enough to delete the selected sticker.
        touch(remove, MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(editor.getStickers().isEmpty());
    }

    @Test
    public void backReturnsToTheMenuThenAsksBeforeQuitting() throws Exception {
        BaseMediaActivity editor = openSpeed(clip("back.mp4", 30, 640, 360));
        editor.findViewById(R.id.btn_editor_text).performClick();
        // Opens the full-screen text editor and then the filter panel, so two layers are open at
        // once.
        editor.findViewById(R.id.btn_editor_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        editor.onBackPressed(); // the full-screen text editor goes first
        assertNull(panel(editor, R.id.full_fl));
        editor.findViewById(R.id.back_btn).performClick(); // then the panel: back to the menu
        assertTrue(panel(editor, R.id.editor_fl) instanceof FragmentMenu);
        // Back in the menu the back button hides again and the editor stays open.
        assertEquals(View.GONE, editor.findViewById(R.id.back_btn).getVisibility());
        assertFalse(editor.isFinishing());

        // Cancel asks before quitting, and the negative button keeps the editor open.
        editor.findViewById(R.id.action_cancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        // Back from the menu asks the same question; the positive button finishes.
        editor.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void doneAsksTheResolutionAndStartsTheGenerator() throws Exception {
        String path = clip("done.mp4", 30, 640, 360);
        BaseMediaActivity editor = openSpeed(path);
        // Six stickers, checked later in INTENT_STICKERS.
        addStickers(editor);
        // Leaves the sticker timing panel so the text button can be reached.
        editor.findViewById(R.id.back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_editor_text).performClick();
        View root = panel(editor, R.id.full_fl).getView();
        ((EditText) root.findViewById(R.id.editor_text_et)).setText("Hi");
        root.findViewById(R.id.editor_text_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits long enough that Done is no longer ignored after the text confirm, as it is in
        // textPanelAddsATextOverlay.
        Thread.sleep(1600);
        // Read before Done because the export takes this name and the editor picks a new one
        // afterwards.
        String outPath = field(editor, BaseVideoUIActivity.class, "outputPath");

        drain(editor);
        editor.findViewById(R.id.action_done).performClick(); // PREF_ALWAYS_ASK_RESO defaults to true
        shadowOf(Looper.getMainLooper()).idle();
        // The resolution question is a DialogFragment added under tag "2", and nothing starts
        // until it is answered.
        DialogFragment reso = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("2");
        assertNotNull(reso);
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) reso.getDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0); // 1080p
        // Confirming the choice starts the export.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        // the export reads the intent after it crossed a process boundary
        Parcel parcel = Parcel.obtain();
        // Writes the intent to a parcel and reads it back; the extras class loader lets the custom
        // parcelable and serializable extras be rebuilt.
        started.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(getClass().getClassLoader());
        assertEquals(com.velsavex.videolib.VideoGenerator.class.getName(), intent.getComponent().getClassName());
        assertEquals(com.velsavex.videolib.service.media.MediaSpeedService.class, intent.getSerializableExtra("INTENT_SERVICE_CLASS"));
        // The speed tool exports at 1.5x.
        assertEquals(1.5f, intent.getFloatExtra("INTENT_VIDEO_SPEED", 0), 1e-6);
        int w = intent.getIntExtra("INTENT_VIDEO_WIDTH", 0), h = intent.getIntExtra("INTENT_VIDEO_HEIGHT", 0);
        // 1080 is the short side, and both sides are even.
        assertEquals(1080, Math.min(w, h));
        assertEquals(0, w % 2);
        assertEquals(0, h % 2);
        // The out path is the one the editor held before Done.
        assertEquals(outPath, intent.getStringExtra("INTENT_OUT_PATH"));
        assertFalse(intent.getBooleanExtra("INTENT_FROM_OTHER_APP", true));
        // With no music the audio path extra is present but null, the start is 0 and both volumes
        // are 1.
        assertTrue(intent.hasExtra("INTENT_AUDIO_PATH"));
        assertNull(intent.getStringExtra("INTENT_AUDIO_PATH"));
        assertEquals(0, intent.getIntExtra("INTENT_AUDIO_START", -1));
        assertEquals(1f, intent.getFloatExtra("INTENT_VIDEO_VOLUME", 0), 0);
        assertEquals(1f, intent.getFloatExtra("INTENT_AUDIO_VOLUME", 0), 0);
        ArrayList<OverlayItem> stickers = intent.getParcelableArrayListExtra("INTENT_STICKERS");
        ArrayList<OverlayItem> texts = intent.getParcelableArrayListExtra("INTENT_TEXTS");
        assertEquals(6, stickers.size());
        assertEquals(1, texts.size());
        // The untrimmed 3 s clip goes out whole, ending at 3000 ms.
        VideoClip[] clips = (VideoClip[]) intent.getSerializableExtra("INTENT_VIDEO_MODELS");
        assertEquals(path, clips[0].path);
        assertEquals(3000, clips[0].endMs);
        // the next export gets a new name
        assertFalse(outPath.equals(field(editor, BaseVideoUIActivity.class, "outputPath")));
    }

    @Test
    public void doneRules() throws Exception {
        // not asking: the stored resolution (720 unless it ends in "0"), no overlays, no second start until resumed
        BaseMediaActivity editor = openSpeed(clip("rules.mp4", 30, 640, 360));
        // Stored resolution "1" gives a 720 short side.
        AppPrefs.getInstance().putString("PREF_OUTPUT_VIDEO_RESO", "1");
        Intent intent = done(editor);
        assertEquals(720, Math.min(intent.getIntExtra("INTENT_VIDEO_WIDTH", 0), intent.getIntExtra("INTENT_VIDEO_HEIGHT", 0)));
        // With no stickers or texts those extras are left out altogether, unlike the audio path
        // extra.
        assertFalse(intent.hasExtra("INTENT_STICKERS"));
        assertFalse(intent.hasExtra("INTENT_TEXTS"));
        // A second Done without a resume starts nothing.
        assertNull(done(editor));
        // Resuming lets Done start an export again; stored "0" then gives a 1080 short side.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(editor);
        AppPrefs.getInstance().putString("PREF_OUTPUT_VIDEO_RESO", "0");
        intent = done(editor);
        assertEquals(1080, Math.min(intent.getIntExtra("INTENT_VIDEO_WIDTH", 0), intent.getIntExtra("INTENT_VIDEO_HEIGHT", 0)));
    }
}
