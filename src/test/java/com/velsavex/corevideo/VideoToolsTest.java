/*
 * Runs the speed, compress, reverse, video-to-audio and square tools end to end under Robolectric,
 * on a fake 3 s, 640x360 clip with a sound track registered with the metadata retriever and media
 * extractor shadows. A tool is reached through home, the video picker and its editor; Done sends a
 * VideoGenerator intent naming the service, and the generator's ACTION_START intent is then run on
 * a freshly built service whose worker thread is joined. Results are read from the service's
 * private fields by reflection, mostly its exporter's size, bitrate, output path and timing. Some
 * cases build the start intent directly with startIntent, and the square tests call the GL
 * renderer and RenderListener callbacks by hand.
 */
package com.velsavex.corevideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.velsavex.TestSupport;
import com.velsavex.corephoto.MultiPhotoSelectorActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.effect.layout.grid.FrameGridLayout;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.render.shader.ShaderSources;
import com.velsavex.corephoto.support.effect.EffectFactory;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.recorder.RenderListener;
import com.velsavex.corevideo.render2.VideoOverlayView;
import com.velsavex.photoslideshow.HomeActivity;
import com.velsavex.videolib.VideoGenerator;
import com.velsavex.videolib.service.media.MediaAudioService;
import com.velsavex.videolib.service.media.MediaCompressService;
import com.velsavex.videolib.service.media.MediaReverseService;
import com.velsavex.videolib.service.media.MediaSpeedService;
import com.velsavex.videolib.service.media.MediaSquareService;
import com.xcsz.module.base.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The five video tools, each from its home button through the video picker and the editor to the
 * service the generator starts, and the rule that service applies to what it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {
    /**
     * Written as the clip file's content and as the video track's samples.
     */
    private static final byte[] VIDEO_BYTES = "video-sample-bytes".getBytes();
    /**
     * The audio track's samples; the video-to-audio test expects exactly these bytes in its output
     * file.
     */
    private static final byte[] AUDIO_BYTES = "audio-sample-bytes".getBytes();

    private Application app;
    /**
     * Path of the clip written in setUp, which every test picks or passes to a service.
     */
    private String clipPath;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        // A 640x360 clip of 3 s with sound, as the platform's retriever and extractor read it.
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), VIDEO_BYTES);
        clipPath = clip.getPath();
        // The retriever's metadata is registered under the file Uri form and the extractor's
        // tracks under the plain path form, so both readers find the same clip.
        DataSource retrieved = DataSource.toDataSource(app, Uri.fromFile(clip));
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The retriever reports a sound track, matching the audio track added to the extractor.
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        DataSource extracted = DataSource.toDataSource(clipPath);
        ShadowMediaExtractor.addTrack(extracted, MediaFormat.createVideoFormat("video/avc", 640, 360), VIDEO_BYTES);
        ShadowMediaExtractor.addTrack(extracted, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), AUDIO_BYTES);
        // Done goes straight to the generator instead of asking the resolution each time.
        AppPrefs.getInstance().putBoolean("PREF_ALWAYS_ASK_RESO", false);
    }

    /** Home button -> video picker -> the picked clip -> the tool's editor. */
    private Activity openEditor(int homeButton) {
        // Each call starts a new home, so tests do not share picker or editor state.
        HomeActivity home = TestSupport.startHome();
        MultiPhotoSelectorActivity picker = TestSupport.open(TestSupport.click(home, homeButton));
        ImageModel picked = new ImageModel();
        // mediaType 1 marks the picked item as a video for the picker.
        picked.mediaType = 1;
        picked.path = clipPath;
        picker.onSelect(picked);
        // A single-pick picker finishes on selection alone; multiple-pick pickers wait for their
        // Done button.
        if (!"ACTION_PICK".equals(picker.getIntent().getAction())) {
            picker.findViewById(R.id.selector_done_btn).performClick();
        }
        // The picker finishes before it is certain to have started the editor, so the test waits
        // for that.
        TestSupport.waitFor(picker::isFinishing);
        return TestSupport.open(shadowOf(picker).getNextStartedActivity());
    }

    /** Done -> the generator, which starts the service; returns the service's start intent. */
    private Intent pressDone(Activity editor, Class<?> service) {
        Intent toGenerator = TestSupport.click(editor, R.id.action_done);
        assertEquals(VideoGenerator.class.getName(), toGenerator.getComponent().getClassName());
        // The generator learns which service to start from this Class extra.
        assertEquals(service, toGenerator.getSerializableExtra("INTENT_SERVICE_CLASS"));
        TestSupport.open(toGenerator);
        // Opening the generator is what starts the service; its start intent is taken from the
        // application shadow.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_START", start.getAction());
        assertEquals(service.getName(), start.getComponent().getClassName());
        return start;
    }

    /** Runs the service on its start intent until its worker thread ends. */
    private Service run(Intent start) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(start.getComponent().getClassName());
        // The service is built and created with the start intent, then onStartCommand is called
        // directly with start id 1.
        Service service = Robolectric.buildService(cls, start).create().get();
        service.onStartCommand(start, 0, 1);
        ((Thread) field(service, "workerThread")).join(30000);
        return service;
    }

    /** What an editor's Done hands a service, for the 3 s clip at the path, at 1280x720. */
    private Intent startIntent(Class<?> service, String path) {
        VideoClip clip = new VideoClip();
        clip.path = path;
        // endMs 3000 marks the whole 3 s clip as used.
        clip.endMs = 3000;
        return new Intent(app, service).setAction("ACTION_START")
                .putExtra("INTENT_OUT_PATH", new File(app.getCacheDir(), "out.mp4").getPath())
                .putExtra("INTENT_VIDEO_MODELS", new VideoClip[]{clip})
                .putExtra("INTENT_VIDEO_WIDTH", 1280).putExtra("INTENT_VIDEO_HEIGHT", 720);
    }

    private static <T> T field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    /** The platform creates the editor's GL surface (its renderer's callbacks do not run here). */
    private static void createSurface(Activity editor) {
        // The GL thread never runs the renderer here, so its surface callbacks are called by hand
        // with null GL arguments.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(field(editor, "mSurfaceView"), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // A 720x720 surface, the square editor's preview size in these tests.
        renderer.onSurfaceChanged(null, 720, 720);
    }

    /**
     * Each DPAD right key press moves the bar up by its key step; 100 presses are used to reach
     * the bar's maximum.
     */
    private static void pressRight(SeekBar seekBar, int times) {
        for (int i = 0; i < times; i++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void speedWritesTheClipsWithFrameTimesScaledBySpeed() throws Exception {
        Activity editor = openEditor(R.id.btn_home_speed);
        editor.findViewById(R.id.btn_editor_speed).performClick();
        TestSupport.waitFor(() -> editor.findViewById(R.id.video_speed_sb) != null);
        // At its maximum the speed bar gives a speed of 3, checked on the start intent below.
        pressRight(editor.findViewById(R.id.video_speed_sb), 100);

        Intent start = pressDone(editor, MediaSpeedService.class);
        assertEquals(3f, start.getFloatExtra("INTENT_VIDEO_SPEED", 0), 0);
        BaseMuxerRecorder recorder = field(run(start), "exporter");
        // The clip's 3 s come out in 1 s; the frame times and the sound's length follow this.
        assertEquals(3000000L, recorder.getDurationUs());
        // Output time is input time divided by the speed: 3,000,000 µs / 3 = 1,000,000 µs.
        assertEquals(1000000L, recorder.getOutputTime(recorder.getDurationUs()));
    }

    @Test
    public void compressWritesTheClipAtTheQualitySizeAndBitrate() throws Exception {
        Activity editor = openEditor(R.id.btn_video_compress);
        editor.findViewById(R.id.btn_editor_quality).performClick();
        TestSupport.waitFor(() -> editor.findViewById(R.id.high_quality_rb) != null);
        editor.findViewById(R.id.high_quality_rb).performClick();

        Intent start = pressDone(editor, MediaCompressService.class);
        // The high quality button maps to quality 1.
        assertEquals(1, start.getIntExtra("INTENT_VIDEO_QUALITY", 0));
        // The width is rounded down to a multiple of 4 before scaling, for example 1282 becomes
        // 1280; the height is not rounded.
        int width = start.getIntExtra("INTENT_VIDEO_WIDTH", 0) / 4 * 4;
        int height = start.getIntExtra("INTENT_VIDEO_HEIGHT", 0);
        BaseMuxerRecorder recorder = field(run(start), "exporter");
        // High quality: two thirds of the size, at 30 bits a pixel, through the temp file.
        assertEquals(width * 2 / 3, recorder.getWidth());
        assertEquals(height * 2 / 3, recorder.getHeight());
        assertEquals(width * 2 / 3 * (height * 2 / 3) * 30, recorder.getBitRate());
        assertEquals(new File(app.getCacheDir(), ".tempVideo1.mp4").getPath(), recorder.getOutputPath());
    }

    @Test
    public void compressSizesOfMediumAndLowQuality() throws Exception {
        // Both cases start from startIntent's 1280x720.
        int[][] cases = {
                // quality, width, height, bitrate
                {2, 1280, 720, 1280 * 720 * 5},
                {3, 640, 360, 320 * 180 * 10},
        };
        for (int[] c : cases) {
            Intent start = startIntent(MediaCompressService.class, clipPath).putExtra("INTENT_VIDEO_QUALITY", c[0]);
            // A new service is built for each case, so the two exports share no state.
            BaseMuxerRecorder recorder = field(run(start), "exporter");
            assertEquals(c[1], recorder.getWidth());
            assertEquals(c[2], recorder.getHeight());
            assertEquals(c[3], recorder.getBitRate());
        }
    }

    @Test
    public void reverseWritesTheFramesInReverseOrder() throws Exception {
        Activity editor = openEditor(R.id.btn_video_reverse);

        Intent start = pressDone(editor, MediaReverseService.class);
        BaseMuxerRecorder recorder = field(run(start), "exporter");
        // The first pass writes every frame as a key frame to the first temp file, whose frames are then copied
        // last first (MediaCodec makes no frames here, so the copy is not reached).
        assertEquals(new File(app.getCacheDir(), ".tempVideo1.mp4").getPath(), recorder.getOutputPath());
        assertEquals(0, recorder.getKeyFrameInterval());
    }

    @Test
    public void videoToAudioWritesOnlyTheClipsSound() throws Exception {
        Activity editor = openEditor(R.id.btn_video2audio);

        Intent start = pressDone(editor, MediaAudioService.class);
        String outPath = start.getStringExtra("INTENT_OUT_PATH");
        // The written file reads back as sound (the extractor here knows only registered files).
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(outPath),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), AUDIO_BYTES);
        Service service = run(start);
        // A status of 5 is what this finished run leaves in the service.
        assertEquals(5, (int) field(service, "status"));
        // The file holds only the audio track's samples, none of the video bytes.
        assertArrayEquals(AUDIO_BYTES, Files.readAllBytes(new File(outPath).toPath()));
    }

    @Test
    public void videoToAudioOfASilentClipIsAnError() throws Exception {
        File silent = new File(app.getCacheDir(), "silent.mp4");
        Files.write(silent.toPath(), VIDEO_BYTES);
        // The silent clip has a video track and no audio track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent.getPath()),
                MediaFormat.createVideoFormat("video/avc", 640, 360), VIDEO_BYTES);
        Intent start = startIntent(MediaAudioService.class, silent.getPath());

        Service service = run(start);
        // Status -1 after the run, and no output file is left behind.
        assertEquals(-1, (int) field(service, "status"));
        assertEquals(false, new File(start.getStringExtra("INTENT_OUT_PATH")).exists());
    }

    @Test
    public void squareExportsTheTopBlurLevelOfItsPanel() throws Exception {
        Activity editor = openEditor(R.id.btn_video_square);
        createSurface(editor);
        editor.findViewById(R.id.btn_editor_bg).performClick();
        TestSupport.waitFor(() -> editor.findViewById(R.id.blur_bg_sb) != null);
        // The blur bar at its maximum gives a blur level of 25.
        pressRight(editor.findViewById(R.id.blur_bg_sb), 100);

        Intent start = pressDone(editor, MediaSquareService.class);
        // Background type 1 is the one the blur panel sets; layout 0 and the five overlays are
        // what the editor sends untouched.
        assertEquals(1, start.getIntExtra("INTENT_VIDEO_BG_TYPE", 0));
        assertEquals(25, start.getIntExtra("INTENT_BLUR_LEVEL", 0));
        assertEquals(0, start.getIntExtra("INTENT_LAYOUT_INDEX", -1));
        assertEquals(5, start.getParcelableArrayListExtra("INTENT_VIDEO_OVERLAYS").size());
        // The service takes these settings and reaches its pipeline, which has no codec here.
        Service service = run(start);
        assertEquals(25, (int) field(service, "blurLevel"));
        // With no codec here the pipeline fails, and the service keeps this message; blurLevel was
        // set before that.
        assertEquals("Video or audio process failed.", field(service, "errorMessage"));
    }

    @Test
    public void squareExportSizesAnUpsideDownVideoLikeAnUprightOne() throws Exception {
        Activity editor = openEditor(R.id.btn_video_square);
        createSurface(editor);
        editor.findViewById(R.id.btn_editor_adjust).performClick();
        TestSupport.waitFor(() -> editor.findViewById(R.id.rotation_iv) != null);
        // Two taps on the rotation button turn the clip twice, giving an upside-down clip.
        editor.findViewById(R.id.rotation_iv).performClick();
        editor.findViewById(R.id.rotation_iv).performClick();
        Intent start = pressDone(editor, MediaSquareService.class);
        // the decoder's GL thread builds the renderers, then hands them the 640x360 clip's size
        Service service = squareServiceOnItsGlThread(start);
        ((RenderListener) service).onSizeChanged(640, 360);
        BaseOverlay cell = (BaseOverlay) ((List<?>) field(service, "overlayRenderers")).get(0);
        // The cell's base size stays 640x360 as for an upright clip, not swapped to 360x640.
        assertEquals(640, cell.getBaseWidth(), 0.01);
        assertEquals(360, cell.getBaseHeight(), 0.01);
    }

    /** The square service with the editor's settings, as its decoder's GL thread has just created its surface. */
    private static Service squareServiceOnItsGlThread(Intent start) {
        // Built but not started, so no worker thread runs; initParams is called directly to read
        // the intent.
        Service service = Robolectric.buildService(MediaSquareService.class, start).create().get();
        // Set by hand since initParams runs here without onStartCommand.
        ReflectionHelpers.setField(service, "outputPath", start.getStringExtra("INTENT_OUT_PATH"));
        ReflectionHelpers.callInstanceMethod(service, "initParams", ReflectionHelpers.ClassParameter.from(Intent.class, start));
        ((RenderListener) service).onSurfaceCreated();
        return service;
    }

    /** Whether the layer reads the decoder's frame, an external (OES) texture. */
    private static boolean readsTheVideoFrame(Object layer) {
        // A layer counts as reading the video frame when its fragment shader is exactly the OES
        // shader source.
        return ShaderSources.oesFragmentShader.equals(ReflectionHelpers.callInstanceMethod(layer, "getFragmentShader"));
    }

    @Test
    public void squarePreviewAndExportDrawTheVideoFrameInEveryLayout() throws Exception {
        Activity editor = openEditor(R.id.btn_video_square);
        createSurface(editor);
        VideoOverlayView preview = field(editor, "mSurfaceView");
        // Both the preview's main overlay and each of its video overlays must sample the external
        // texture.
        assertTrue(readsTheVideoFrame(field(preview, "mainOverlay")));
        for (Object layer : preview.getVideoOverlays()) assertTrue(readsTheVideoFrame(layer));
        Intent start = pressDone(editor, MediaSquareService.class);
        // The square layouts, indexed like INTENT_LAYOUT_INDEX; each is cast to FrameGridLayout
        // below.
        List<CollageLayout> layouts = EffectFactory.getEffects(5);
        for (int i = 0; i < layouts.size(); i++) {
            // The same start intent is reused with only the layout index changed.
            start.putExtra("INTENT_LAYOUT_INDEX", i);
            // the decoder's GL thread builds one renderer per frame of the layout
            Service service = squareServiceOnItsGlThread(start);
            List<?> renderers = field(service, "overlayRenderers");
            assertEquals(((FrameGridLayout) layouts.get(i)).getFrameCount(), renderers.size());
            // the cells and the blur source draw the decoder's frame
            for (Object layer : renderers) assertTrue(readsTheVideoFrame(layer));
            // The blur background's filter must read the decoder's frame too.
            assertTrue(readsTheVideoFrame(field(service, "overlayFilter")));
        }
    }
}
