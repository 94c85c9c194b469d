/*
 * Runs the photo slideshow from the home screen through the picker, editor, music selector,
 * generator and SlideshowMediaService under Robolectric, with two custom shadows recording GL
 * calls. ShaderRecorder keeps every shader source and the last glUniform4f value of each uniform,
 * taking a uniform's location to be its name's hashCode so values can be looked up by name;
 * FrameTimeRecorder keeps each presentation time the export sets. setUp clears both recorders, and
 * drawnShader and render clear the source list again so only the step under test is seen. Preview
 * timing is driven by idling the main looper in 40 ms steps and by draining the preview's GL queue
 * with a latch.
 */
package com.velsavex.photoslideshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velsavex.TestSupport;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.SlideshowMediaActivity;
import com.velsavex.corevideo.render2.PhotoSlideshowView;
import com.velsavex.videolib.MultiPhotoSelectorActivity;
import com.velsavex.videolib.MusicSelectorActivity;
import com.velsavex.videolib.service.media.SlideshowMediaService;
import com.xcsz.module.base.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The photo slideshow from the home screen's slideshow button: picker, editor with its preview,
 * Done, generator and the slideshow render service. GL gives no pixels here, so the preview and
 * the export are checked through their GL calls: the fragment shaders built (the transition's and
 * the filter's GLSL spliced into the blend shader) and the frame times handed to the encoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SlideshowTest.ShaderRecorder.class, SlideshowTest.FrameTimeRecorder.class})
public class SlideshowTest {

    /** Records the shader sources handed to GL, and the last value of each vec4 uniform by name. */
    @Implements(GLES20.class)
    public static class ShaderRecorder extends ShadowGLES20 {
        /**
         * Concurrent lists and maps because GL calls come from the GL and worker threads while the
         * test thread reads them.
         */
        static final List<String> sources = new CopyOnWriteArrayList<>();
        static final Map<Integer, float[]> vec4s = new ConcurrentHashMap<>();

        @Implementation
        protected static void glShaderSource(int shader, String string) {
            sources.add(string);
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // A location is the name's hashCode, so sampleCoord1's value is found under
            // "sampleCoord1".hashCode(); two names with equal hashes would share a slot.
            return name.hashCode();
        }

        @Implementation
        protected static void glUniform4f(int location, float x, float y, float z, float w) {
            // Only the last value per location is kept, each in a new array.
            vec4s.put(location, new float[]{x, y, z, w});
        }
    }

    /** Records the presentation time of each frame the export swaps to the encoder. */
    @Implements(EGLExt.class)
    public static class FrameTimeRecorder {
        static final List<Long> times = new CopyOnWriteArrayList<>();

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface sur, long time) {
            // Returning true lets the export go on as if the time had been set.
            times.add(time);
            return true;
        }
    }

    // One frame at 30 fps in nanoseconds; frame i is expected at i * FRAME_NS, so frame 89 is at
    // 2,966,666,904.
    private static final long FRAME_NS = 33333336L;

    private Application app;
    // The transition entries in the editor's order; entry 0 is the random choice and 1..78 are
    // real transitions.
    private final List<CollageLayout> transitions = SlideshowMediaActivity.loadTransitions();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        AppPrefs.getInstance().putBoolean("PREF_ALWAYS_ASK_RESO", false);
        // The recorders are static, so they are cleared before every test to drop earlier tests'
        // calls.
        ShaderRecorder.sources.clear();
        ShaderRecorder.vec4s.clear();
        FrameTimeRecorder.times.clear();
    }

    @After
    public void tearDown() {
        // Undoes the file descriptor transform the music test sets, so later tests resolve data
        // sources normally.
        DataSource.reset();
    }

    // ---- jobs ----

    @Test
    public void slideshowFromHomeScreenPreviewsAndRendersTheChosenTransitions() throws Exception {
        Photo2VideoActivity editor = openEditor(3);
        PhotoSlideshowView preview = preview(editor);
        GLSurfaceView.Renderer renderer = startSurface(preview);
        addText(editor, "Hello");
        addSticker(editor);
        // Taken after the last text or sticker confirmation, for the 1.5 s wait before Done.
        long confirmed = System.currentTimeMillis();
        assertEquals(1, editor.getTexts().size());
        assertEquals(1, editor.getStickers().size());

        menu(editor, R.id.btn_editor_interval);
        // The 1 s interval; with 3 photos the total shown is 3.0 s.
        editor.findViewById(R.id.s1_rb).performClick();
        assertEquals("Total: 3.0 s", ((TextView) editor.findViewById(R.id.total_tv)).getText().toString());
        menu(editor, R.id.btn_editor_transition);
        int a = 8, b = 31;  // Cube, Hexagonalize
        // Two transitions chosen in this order; the first joins photos 1 and 2 and the second
        // photos 2 and 3.
        gridClick(editor, a);
        gridClick(editor, b);
        menu(editor, R.id.btn_editor_filter);
        int effect = 2;
        gridClick(editor, effect);
        CollageLayout filter = editor.getEffects().get(effect);

        // the preview: one cycle of 1 s per photo; the pair bound at a midpoint fades with A, then B
        editor.findViewById(R.id.play_iv).performClick();
        List<String> used = new ArrayList<>();
        for (int photo = 0; photo < 2; photo++) {
            // 1000 ms of looper time moves the preview to the next photo; the GL queue is then
            // drained so the new pair is bound before drawing.
            idleFor(1000);
            drainGl(preview);
            assertEquals(photo + 1, preview.getCurIndex());
            used.add(drawnShader(preview, renderer));
        }
        assertTrue(used.get(0).contains(glsl(a)) && !used.get(0).contains(glsl(b)));
        assertTrue(used.get(1).contains(glsl(b)) && !used.get(1).contains(glsl(a)));
        // The filter's GLSL is spliced into the same blend shader as the transition's.
        assertTrue(used.get(1).contains(filter.getMainShader()));

        // Done within 1.5 s of confirming a text or sticker is ignored
        Thread.sleep(Math.max(0, 1600 - (System.currentTimeMillis() - confirmed)));
        Intent generator = done(editor);
        assertEquals(SlideshowMediaService.class, generator.getSerializableExtra("INTENT_SERVICE_CLASS"));
        // All three picked photos reach the generator.
        assertEquals(3, generator.getStringArrayExtra("INTENT_PATHS").length);
        assertEquals(1f, generator.getFloatExtra("INTENT_INTERVAL", 0), 0);
        // The chosen transitions arrive in the order they were tapped.
        assertArrayEquals(new int[]{a, b}, generator.getIntArrayExtra("INTENT_TRANSITION_INDEXES"));
        assertEquals(effect, generator.getIntExtra("INTENT_EFFECT_INDEX", -1));
        assertEquals(1, generator.getParcelableArrayListExtra("INTENT_TEXTS").size());
        assertEquals(1, generator.getParcelableArrayListExtra("INTENT_STICKERS").size());

        // the export: 3 photos x 1 s at 30 fps, photo k fading to k+1 with the k-th chosen transition
        render(generator);
        // 3 photos x 1 s x 30 fps = 90 frames; at a 1 s interval no frame slot is left out.
        assertEquals(90, FrameTimeRecorder.times.size());
        assertEquals(89 * FRAME_NS, (long) FrameTimeRecorder.times.get(89));
        List<String> built = blendShaders();
        // Entry 0 is the export's first shader, built before any operation is set, so the pairs
        // start at entry 1.
        assertTrue(built.get(1).contains(glsl(a)) && built.get(1).contains(filter.getMainShader()));
        assertTrue(built.get(2).contains(glsl(b)) && !built.get(2).contains(glsl(a)));
    }

    @Test
    public void musicSelectorFromTheEditorListsFeaturedAndLocalMusicAndReturnsTheChoice() throws Exception {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, "local.mp3");
        song.put(MediaStore.Audio.Media.TITLE, "Local Song");
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // 65,000 ms is the duration shown below as (01:05).
        song.put(MediaStore.Audio.Media.DURATION, 65000);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        // the bundled track is read through its asset file descriptor (the JVM needs java.io opened)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource track = DataSource.toDataSource("asset");
        // 5000 ms long with no preparation delay, so playback starts on the next idle.
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Gentle Tone");

        Photo2VideoActivity editor = openEditor(1);
        menu(editor, R.id.btn_editor_music);
        editor.findViewById(R.id.music_add).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("audio/*", asked.intent.getType());
        // the app's own selector answers the request for audio (manifest intent filter)
        ResolveInfo answer = app.getPackageManager().resolveActivity(asked.intent, 0);
        assertEquals(MusicSelectorActivity.class.getName(), answer.activityInfo.name);
        MusicSelectorActivity selector = Robolectric.buildActivity(MusicSelectorActivity.class,
                new Intent(asked.intent).setClassName(app, answer.activityInfo.name)).setup().get();
        ViewPager pager = selector.findViewById(R.id.music_vp);
        assertEquals("Featured", pager.getAdapter().getPageTitle(0).toString());

        RecyclerView featured = rows(pager, 0);
        // The RecyclerView only has children after the layout done in rows.
        View row = featured.getChildAt(0);
        assertEquals("Gentle Tone", ((TextView) row.findViewById(R.id.item_music_tv)).getText().toString());
        row.performClick();   // plays
        idle();
        MediaPlayer player = ReflectionHelpers.getField(selector, "mediaPlayer");
        assertTrue(player.isPlaying());
        // The use button shows only while its row plays.
        assertEquals(View.VISIBLE, featured.getChildAt(0).findViewById(R.id.item_music_use).getVisibility());
        featured.getChildAt(0).performClick();   // stops
        idle();
        // Stopping releases the player and clears the field.
        assertEquals(null, ReflectionHelpers.getField(selector, "mediaPlayer"));
        assertEquals(View.INVISIBLE, featured.getChildAt(0).findViewById(R.id.item_music_use).getVisibility());

        pager.setCurrentItem(1);
        idle();
        RecyclerView local = rows(pager, 1);
        // Local entries show the title and the duration as mm:ss.
        assertEquals("Local Song (01:05)",
                ((TextView) local.getChildAt(0).findViewById(R.id.item_music_tv)).getText().toString());

        // The featured row is played again, since its use button shows only while playing.
        featured.getChildAt(0).performClick();
        idle();
        featured.getChildAt(0).findViewById(R.id.item_music_use).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        // The path is built from the track's title, here "Gentle Tone" as music/Gentle_Tone.mp3.
        assertEquals("music/Gentle_Tone.mp3", result.getStringExtra("INTENT_AUDIO_PATH"));

        // The selector's result is handed to the editor under its own request.
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("Gentle Tone", editor.getAudioTitle());
        // Done carries the chosen track's path on to the generator.
        assertEquals("music/Gentle_Tone.mp3", done(editor).getStringExtra("INTENT_AUDIO_PATH"));
    }

    // ---- rules ----

    @Test
    public void noTransitionChosenMeansRandomAndLongIntervalsSkipTheStillMiddle() throws Exception {
        Photo2VideoActivity editor = openEditor(1);
        // Drawing one frame of a single-photo show sets both crop uniforms.
        startSurface(preview(editor)).onDrawFrame(null);
        // a single photo fades into itself: both blend inputs read its crop, in the preview and the export
        assertSameCropInBothInputs();
        menu(editor, R.id.btn_editor_transition);
        gridClick(editor, 5);
        // Tapping a chosen transition again removes it from the choice.
        gridClick(editor, 5);   // a second tap takes it back
        gridClick(editor, 7);
        // Entry 0 clears all choices, so the generator gets an empty array and picks transitions
        // itself.
        gridClick(editor, 0);   // "random" clears the choice
        Intent generator = done(editor);
        assertEquals(0, generator.getIntArrayExtra("INTENT_TRANSITION_INDEXES").length);
        // No interval was chosen, so the 2 s default is sent.
        assertEquals(2f, generator.getFloatExtra("INTENT_INTERVAL", 0), 0);

        render(generator);
        // 2 s of one photo: 60 frame slots, of which the still middle (0.25..0.75 but 0.5) is left out
        List<Long> expected = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Kept slots: 0..14, 30 and 46..59, that is 15 + 1 + 14 = 30 frames out of 60.
            if (i < 15 || i == 30 || i > 45) expected.add(i * FRAME_NS);
        }
        assertEquals(expected, FrameTimeRecorder.times);
        assertSameCropInBothInputs();
        // a random transition, one of entries 1..78, never the "random" entry itself
        List<String> built = blendShaders();
        assertTrue(built.size() > 1);
        // The first shader is skipped, as it is built before any transition is set.
        for (String shader : built.subList(1, built.size())) {
            boolean known = false;
            // Each later shader must contain one real transition's GLSL, never entry 0's.
            for (int i = 1; i <= 78; i++) known |= shader.contains(glsl(i));
            assertTrue(known);
        }
    }

    // ---- steps ----

    /** Home -> slideshow button -> picker (photos picked, Done) -> the slideshow editor. */
    private Photo2VideoActivity openEditor(int photos) throws Exception {
        HomeActivity home = TestSupport.startHome();
        Intent pick = TestSupport.click(home, R.id.btn_slideshow);
        // The slideshow button's picker forwards to the slideshow editor and allows 1 to 99
        // photos.
        assertEquals(Photo2VideoActivity.class, pick.getSerializableExtra("ACTION_FORWARD_ACTIVITY"));
        assertEquals(1, pick.getIntExtra("INTENT_MULTIPLE_PICK_MIN_NUM", 0));
        assertEquals(99, pick.getIntExtra("INTENT_MULTIPLE_PICK_MAX_NUM", 0));
        MultiPhotoSelectorActivity picker = TestSupport.open(pick);
        for (int i = 0; i < photos; i++) {
            File file = new File(app.getCacheDir(), "photo" + i + ".png");
            // Widths 40, 41, 42 and so on, so each photo file differs.
            Bitmap bitmap = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ImageModel model = new ImageModel();
            model.path = file.getPath();
            // Each written PNG is selected in the picker by its path.
            picker.onSelect(model);
        }
        // The Done button's id comes from the photo module's resources, where the picker's layout
        // is defined.
        Intent edit = TestSupport.click(picker, com.velsavex.corephoto.R.id.selector_done_btn);
        return TestSupport.open(edit);
    }

    /** The rows of a music tab. */
    private static RecyclerView rows(ViewPager pager, int tab) {
        // Idles first so the pager has attached the tab's page.
        idle();
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        RecyclerView list = page.getView().findViewById(R.id.music_list_rv);
        // A RecyclerView creates its row views only on layout, so it is measured and laid out at
        // 320x480.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        return list;
    }

    private static PhotoSlideshowView preview(Activity editor) {
        // The preview view is the first child of the editor's video container.
        return (PhotoSlideshowView) ((ViewGroup) editor.findViewById(R.id.video_rl)).getChildAt(0);
    }

    /** Runs the surface callbacks the GL thread would run once the preview's surface exists. */
    private static GLSurfaceView.Renderer startSurface(PhotoSlideshowView view) throws Exception {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // A 320x320 surface; the queued setup events are then drained from the GL thread and the
        // main looper idled.
        renderer.onSurfaceChanged(null, 320, 320);
        drainGl(view);
        idle();
        return renderer;
    }

    /** Waits until the GL thread has run the events queued so far. */
    private static void drainGl(GLSurfaceView view) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // GL events run in queue order, so when this one counts down every earlier event has run.
        view.queueEvent(latch::countDown);
        // Fails if the GL thread does not get there within 10 s.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** Draws one preview frame and returns the blend shader it was drawn with. */
    private static String drawnShader(PhotoSlideshowView view, GLSurfaceView.Renderer renderer) throws Exception {
        drainGl(view);
        // Cleared so only the shaders built by this one frame are counted.
        ShaderRecorder.sources.clear();
        renderer.onDrawFrame(null);
        List<String> built = blendShaders();
        // Exactly one blend shader is expected per drawn frame.
        assertEquals(1, built.size());
        return built.get(0);
    }

    /** The fragment shaders built for the two-photo blend filter, in order (an export's first has no operation yet). */
    private static List<String> blendShaders() {
        List<String> list = new ArrayList<>();
        for (String source : ShaderRecorder.sources) {
            // The two-photo blend shader is the only one that declares sampleCoord1.
            if (source.contains("sampleCoord1")) list.add(source);
        }
        return list;
    }

    private static void assertSameCropInBothInputs() {
        float[] first = ShaderRecorder.vec4s.get("sampleCoord1".hashCode());
        // The crop's third and fourth components must be positive before both inputs are compared
        // as identical.
        assertTrue(first[2] > 0 && first[3] > 0);
        assertArrayEquals(first, ShaderRecorder.vec4s.get("sampleCoord2".hashCode()), 0);
        // Cleared so a later check sees only values set after this point.
        ShaderRecorder.vec4s.clear();
    }

    private String glsl(int transition) {
        return transitions.get(transition).getMainShader();
    }

    private static void gridClick(Activity activity, int position) {
        idle();
        AdapterView<?> grid = activity.findViewById(R.id.ops_gv);
        // The index is passed as both position and id; the first child is passed as the clicked
        // view.
        grid.performItemClick(grid.getChildAt(0), position, position);
        idle();
    }

    /** Back to the menu panel if another panel shows, then the menu's button. */
    private static void menu(Activity editor, int button) {
        // The back button shows while a sub-panel is open; it returns to the menu first.
        if (editor.findViewById(R.id.back_btn).isShown()) {
            editor.findViewById(R.id.back_btn).performClick();
            idle();
        }
        editor.findViewById(button).performClick();
        idle();
    }

    private static void addText(FragmentActivity editor, String text) {
        menu(editor, R.id.btn_editor_text);
        ((EditText) editor.findViewById(R.id.editor_text_et)).setText(text);
        editor.findViewById(R.id.editor_text_done).performClick();
        idle();
    }

    private static void addSticker(FragmentActivity editor) {
        menu(editor, R.id.btn_editor_sticker);
        AdapterView<?> grid = editor.findViewById(R.id.editor_sticker_gv);
        // The first sticker is chosen, then the sticker panel's done button confirms it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        editor.findViewById(R.id.editor_sticker_done).performClick();
        idle();
    }

    /** Done (resolution not asked) -> the generator's intent. */
    private static Intent done(Activity editor) {
        editor.findViewById(R.id.action_done).performClick();
        // Idled so Done's posted work starts the generator before it is read.
        idle();
        Intent generator = shadowOf(editor).getNextStartedActivity();
        assertNotNull(generator);
        return generator;
    }

    /** Opens the generator and runs the service it starts until the work ends. */
    private void render(Intent generator) throws Exception {
        TestSupport.open(generator);
        Intent start = null;
        // The generator can start more than one service intent, so the last ACTION_START is kept.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("ACTION_START".equals(started.getAction())) start = started;
        }
        assertNotNull(start);
        // Cleared so blendShaders sees only the export's shaders.
        ShaderRecorder.sources.clear();
        SlideshowMediaService service = Robolectric.buildService(SlideshowMediaService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        Thread worker = ReflectionHelpers.getField(service, "workerThread");
        // The export may take up to 60 s; join returns after that even if the worker still runs.
        worker.join(60000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advancing in 40 ms steps lets timers posted on the way fire in order; 1000 ms is 25
        // steps.
        for (long t = 0; t < ms; t += 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }
}
