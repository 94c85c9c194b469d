/*
 * Checks each photo editor from its home button through the picker on one 300x200 JPEG added to
 * MediaStore before home starts. Each test picks the photo through pickPhotoFor, clicks an option
 * button by its text with option, and reads the editor's own field. saveAndAssertSize then checks
 * that the single JPEG saved has the expected size. Two other tests cover the picker's zoom
 * preview and the filter camera, whose GL frame is handed in by the test.
 */
package com.velsavex.corephoto;

import static com.velsavex.TestSupport.addMedia;
import static com.velsavex.TestSupport.click;
import static com.velsavex.TestSupport.open;
import static com.velsavex.TestSupport.startHome;
import static com.velsavex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.helper.camera.CameraBaseHelper;
import com.velsavex.corephoto.support.MediaFileUtils;
import com.velsavex.corephoto.view.multiphotoselector.model.AlbumModel;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.velsavex.photoslideshow.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The photo editors, each from its home button through the photo picker, on a 300x200 JPEG put into MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    /**
     * Set in setUp for each test, after the photo is in MediaStore.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // The one photo every picker in this class shows, added before the home screen starts.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "a.jpg", 0, jpeg(300, 200));
        home = startHome();
    }

    @Test
    public void squareEditorPutsThePhotoOnASquare() {
        // A 300x200 photo on a square gives a 300x300 output, the side of the longer edge.
        SquareEditorActivity editor = pickPhotoFor(R.id.btn_home_square, com.velsavex.videolib.SquareEditorActivity.class);
        option(editor, "White");
        assertEquals(Color.WHITE, editor.bgColor);
        saveAndAssertSize(editor, 300, 300);
    }

    @Test
    public void filtersEditorAppliesTheChosenEffect() {
        FiltersEditorActivity editor = pickPhotoFor(R.id.btn_photo_filters, com.velsavex.videolib.FiltersEditorActivity.class);
        option(editor, "Sepia");
        assertEquals("Sepia", editor.effect.getName());
        saveAndAssertSize(editor, 300, 200);
    }

    @Test
    public void cropEditorCropsToADraggedRectangleOrARatio() {
        PhotoCropActivity editor = pickPhotoFor(R.id.btn_photo_crop, com.velsavex.videolib.PhotoCropActivity.class);
        ImageView image = editor.findViewById(R.id.editor_iv);
        // This drag comes before any ratio is chosen and leaves the crop at the whole photo.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(new Rect(0, 0, 300, 200), editor.cropRect);
        option(editor, "Free");
        // The corners are given in photo pixels and mapped to screen. The drag starts at the
        // bottom right of a 300 x 100 area and ends 5 px past the top left, so the crop becomes
        // 0,0,300,100.
        float[] corners = {0, 0, 300.5f, 100.5f};
        image.getImageMatrix().mapPoints(corners);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corners[2], corners[3], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, corners[0] - 5, corners[1] - 5, 0));
        assertEquals(new Rect(0, 0, 300, 100), editor.cropRect);
        option(editor, "16:9");
        // With 16:9 the full width of 300 gives a height of 300 * 9 / 16 = 168.75, kept as 168. It
        // is centred in 200, so the top is (200 - 168) / 2 = 16 and the bottom is 184.
        assertEquals(new Rect(0, 16, 300, 184), editor.cropRect);
        saveAndAssertSize(editor, 300, 168);
    }

    @Test
    public void tiltEditorMovesTheSharpBand() {
        TiltEditorActivity editor = pickPhotoFor(R.id.btn_photo_tilt, com.velsavex.videolib.TiltEditorActivity.class);
        option(editor, "Top");
        assertEquals(0.25f, editor.bandCenter, 0);
        saveAndAssertSize(editor, 300, 200);
    }

    @Test
    public void shapeEditorCutsThePhotoByAShape() {
        ShapeEditorActivity editor = pickPhotoFor(R.id.btn_photo_shape, com.velsavex.videolib.ShapeEditorActivity.class);
        option(editor, "Arc");
        assertEquals("Arc", editor.shape.getName());
        saveAndAssertSize(editor, 300, 200);
    }

    @Test
    public void pipEditorFramesThePhotoOverItsBlurredCopy() {
        PipEditorActivity editor = pickPhotoFor(R.id.btn_photo_pip, com.velsavex.videolib.PipEditorActivity.class);
        option(editor, "Large");
        assertEquals(0.85f, editor.scale, 0);
        saveAndAssertSize(editor, 300, 200);
    }

    @Test
    public void coverEditorFitsThePhotoToTheCoverFrame() {
        CoverEditorActivity editor = pickPhotoFor(R.id.btn_photo_cover, com.velsavex.videolib.CoverEditorActivity.class);
        // The Twitter frame sets the output to 1500 x 500, independent of the photo's size.
        option(editor, "Twitter");
        saveAndAssertSize(editor, 1500, 500);
    }

    @Test
    public void pickersZoomIconOpensThePreviewOfTheWholePhoto() {
        Activity picker = open(click(home, R.id.btn_photo_crop));
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(R.id.selector_fl)).getChildAt(0);
        // The grid shows albums first (AlbumModel tags), then photos after an album is opened
        // (ImageModel tags); each wait checks for the stage it needs.
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).getTag() instanceof AlbumModel);
        grid.getChildAt(0).performClick();
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).getTag() instanceof ImageModel);
        // Only the zoom icon is clicked, so the picker starts the preview but does not forward to
        // an editor or finish.
        grid.getChildAt(0).findViewById(R.id.item_zoom_iv).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(com.velsavex.videolib.PhotoPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(picker.isFinishing());
        // The preview's image view is the first child of the content frame, and it must show the
        // photo at its full 300x200.
        ImageView image = (ImageView) ((ViewGroup) open(next).findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals("300x200", shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void filterCameraAsksForTheCameraAndTakesAPhotoThroughTheChosenFilter() throws Exception {
        Intent next = click(home, R.id.btn_filters_camera);
        assertEquals(com.velsavex.videolib.FiltersCameraActivity.class.getName(), next.getComponent().getClassName());
        Activity camera = open(next);
        // The camera asks for permissions as it opens. The request is then answered by calling
        // onRequestPermissionsResult directly with code 100 and empty arrays, after only CAMERA is
        // granted.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(camera).getNextStartedActivity().getAction());
        // the microphone refused: the photo camera needs only the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(100, new String[0], new int[0]);
        option(camera, "Sepia");
        // get reads the helper and its currentFilter by reflection, walking superclasses, since
        // the fields may be declared on a base class.
        Object helper = get(camera, "helper");
        assertEquals("Sepia", ((CollageLayout) get(helper, "currentFilter")).getName());
        View capture = camera.findViewById(R.id.camera_capture_ib);
        capture.performClick();
        assertTrue(capture.isEnabled()); // no surface, so no filter yet: nothing is read back
        ((CameraBaseHelper) helper).onSurfaceCreated();
        // Once the surface exists, the capture button stays disabled until a frame has been read
        // back.
        capture.performClick();
        assertFalse(capture.isEnabled());

        // There are no GL frames under Robolectric: the test hands over the frame the GL thread reads back.
        ((CameraBaseHelper) helper).onImageReady(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Runs the work that onImageReady posted to the main thread; this re-enables capture and
        // writes the 320x240 JPEG.
        ShadowLooper.idleMainLooper();
        assertTrue(capture.isEnabled());
        assertSaved(camera, 320, 240);
    }

    /** Clicks the home button, picks the photo in the picker and opens the editor it forwards to. */
    private <T extends Activity> T pickPhotoFor(int buttonId, Class<?> editorClass) {
        // The same two waits as in the zoom test: the first album opens, then its first photo is
        // clicked, and the picker must forward to editorClass.
        Activity picker = open(click(home, buttonId));
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(R.id.selector_fl)).getChildAt(0);
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).getTag() instanceof AlbumModel);
        grid.getChildAt(0).performClick();
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).getTag() instanceof ImageModel);
        grid.getChildAt(0).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(editorClass.getName(), next.getComponent().getClassName());
        // The cast to T is unchecked; a test that names the wrong editor type fails with a
        // ClassCastException at the call.
        return open(next);
    }

    /** Clicks the button of that text. */
    private static void option(Activity activity, String name) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text ignoring case and also finds views that only contain it.
        // Only a Button whose text equals the name exactly is clicked, and the first such Button
        // wins.
        activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && name.contentEquals(((Button) view).getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + name);
    }

    private static Object get(Object owner, String name) throws ReflectiveOperationException {
        // The loop has no end test: it stops by returning the field or, when the class with no
        // superclass is reached without it, by rethrowing NoSuchFieldException.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Clicks Save; the editor closes and the one JPEG saved is in the gallery's list, of the size given. */
    private static void saveAndAssertSize(Activity editor, int w, int h) {
        editor.findViewById(R.id.editor_save_btn).performClick();
        assertTrue(editor.isFinishing());
        assertSaved(editor, w, h);
    }

    private static void assertSaved(Activity editor, int w, int h) {
        // Exactly one file must be listed, so a second save or a file left in the output folder
        // fails the check.
        List<File> files = MediaFileUtils.getFiles(editor, null);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes only the bounds, and compares width and height as one "WxH" string so a failure
        // shows both.
        BitmapFactory.decodeFile(files.get(0).getPath(), options);
        assertEquals(w + "x" + h, options.outWidth + "x" + options.outHeight);
    }

    /**
     * Encodes an all-black RGB image of the given size as JPEG bytes; an IOException fails the
     * test.
     */
    private static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }
}
