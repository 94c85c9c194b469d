/*
 * Drives the collage jobs as a user would, from the home screen through the photo picker into the
 * collage editors. Blank JPEGs are put into MediaStore first. The picker's albums and photos load
 * asynchronously, so every step that touches its grid polls through waitFor. The editors' state
 * (layouts, layoutIndex, paths, colours and borders) is read by reflection from each editor's
 * "helper" field. Every test that saves ends in save, which checks the written JPEG and reopens it
 * from the gallery.
 */
package com.velsavex.corephoto;

import static com.velsavex.TestSupport.addMedia;
import static com.velsavex.TestSupport.click;
import static com.velsavex.TestSupport.dataOf;
import static com.velsavex.TestSupport.open;
import static com.velsavex.TestSupport.startHome;
import static com.velsavex.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corephoto.support.MediaFileUtils;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.velsavex.photoslideshow.HomeActivity;
import com.velsavex.videolib.CollageDEditorActivity;
import com.velsavex.videolib.CollageFEditorActivity;
import com.velsavex.videolib.CollageSEditorActivity;
import com.velsavex.videolib.MultiPhotoSelectorActivity;
import com.velsavex.videolib.PhotoActivity;
import com.velsavex.videolib.TemplateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/** The photo collage jobs from the home screen's collage and templates buttons, on photos put into MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCollageTest {
    /**
     * Runs before each test, so the two media read permissions are held before any activity
     * starts.
     */
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * The order of the taps sets the order of the paths (a, b, c), while d is kept for the later
     * replace step.
     */
    @Test
    public void pickedPhotosFillTheGridEditorWhichEditsAndSavesTheCollage() throws Exception {
        Uri a = photo("a.jpg");
        Uri b = photo("b.jpg");
        Uri c = photo("c.jpg");
        Uri d = photo("d.jpg");
        HomeActivity home = startHome();
        // click returns the intent the home button started, and open builds the picker from it
        // through resume.
        Activity picker = open(click(home, R.id.btn_home_collage));
        RecyclerView grid = openAlbum(picker);
        tap(grid, a);
        tap(grid, b);
        tap(grid, c);
        picker.findViewById(R.id.selector_done_btn).performClick();
        // With three photos picked, the done button forwards to the grid editor,
        // CollageDEditorActivity.
        Activity editor = open(shadowOf(picker).getNextStartedActivity());
        assertEquals(CollageDEditorActivity.class, editor.getClass());
        assertArrayEquals(paths(a, b, c), paths(editor));

        // The grid layouts with three parts: 3 columns, 3 rows, 1 + 2, 2 + 1.
        ViewGroup thumbs = editor.findViewById(R.id.collage_layouts_ll);
        assertEquals(4, thumbs.getChildCount());
        thumbs.getChildAt(2).performClick();
        assertEquals("1 + 2", layout(editor).getName());
        // 1 + 2: part 0 the left half, parts 1 and 2 the top and bottom right.
        tapPart(editor, 0.25f, 0.5f);
        // Part 0 is selected first, then swap, then part 2 at the bottom right is tapped, so the
        // two swap places: a, b, c becomes c, b, a.
        editor.findViewById(R.id.collage_swap_btn).performClick();
        tapPart(editor, 0.75f, 0.75f);
        assertArrayEquals(paths(c, b, a), paths(editor));
        // Part 1 at the top right is selected, and replace starts the picker for a single photo.
        tapPart(editor, 0.75f, 0.25f);
        editor.findViewById(R.id.collage_replace_btn).performClick();
        Intent ask = shadowOf(editor).getNextStartedActivity();
        assertEquals(MultiPhotoSelectorActivity.class.getName(), ask.getComponent().getClassName());
        Activity onePicker = open(ask);
        tap(openAlbum(onePicker), d);
        // The result the one-photo picker set is handed to the editor by hand through
        // receiveResult. Picking d puts it into part 1, so c, b, a becomes c, d, a.
        shadowOf(editor).receiveResult(ask, shadowOf(onePicker).getResultCode(), shadowOf(onePicker).getResultIntent());
        assertArrayEquals(paths(c, d, a), paths(editor));

        ((ViewGroup) editor.findViewById(R.id.bg_colors_ll)).getChildAt(1).performClick();
        ((SeekBar) editor.findViewById(R.id.border_width_sb)).setProgress(50);
        ((SeekBar) editor.findViewById(R.id.border_radius_sb)).setProgress(20);
        // The settings are read from the helper: colour button 1 gives black, width progress 50
        // gives 0.05, and radius progress 20 gives 0.1.
        Object helper = ReflectionHelpers.getField(editor, "helper");
        assertEquals(Color.BLACK, (int) ReflectionHelpers.getField(helper, "bgColor"));
        assertEquals(0.05f, ReflectionHelpers.<Float>getField(helper, "borderWidth"), 1e-6);
        assertEquals(0.1f, ReflectionHelpers.<Float>getField(helper, "borderRadius"), 1e-6);
        save(editor);
    }

    /**
     * A grid template asks the picker for exactly as many photos as it has parts (min and max both
     * 3). A curve template opens with its parts empty and fills them in pick order.
     */
    @Test
    public void templatesOpenTheEditorsWhichAskThePickerForOnePhotoPerPart() throws Exception {
        Uri a = photo("a.jpg");
        Uri b = photo("b.jpg");
        HomeActivity home = startHome();
        Activity templates = open(click(home, R.id.btn_home_template));
        assertEquals(TemplateActivity.class, templates.getClass());

        // "3 rows" is the second grid layout with three parts.
        Activity gridEditor = open(tapTemplate(templates, R.id.template_layouts_rv, 3));
        // The picker request is the first activity the editor starts, with no user action in
        // between.
        assertEquals(CollageDEditorActivity.class, gridEditor.getClass());
        assertEquals("3 rows", layout(gridEditor).getName());
        Intent ask = shadowOf(gridEditor).getNextStartedActivity();
        assertEquals(MultiPhotoSelectorActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("ACTION_MULTIPLE_PICK", ask.getAction());
        assertEquals(3, ask.getIntExtra("INTENT_MULTIPLE_PICK_MIN_NUM", 0));
        assertEquals(3, ask.getIntExtra("INTENT_MULTIPLE_PICK_MAX_NUM", 0));

        // The first curve: two parts.
        Activity curveEditor = open(tapTemplate(templates, R.id.template_curves_rv, 0));
        assertEquals(CollageSEditorActivity.class, curveEditor.getClass());
        // new String[2] holds two nulls, which shows the curve's parts are unfilled until the
        // picker returns.
        assertArrayEquals(new String[2], paths(curveEditor));
        ask = shadowOf(curveEditor).getNextStartedActivity();
        assertEquals(2, ask.getIntExtra("INTENT_MULTIPLE_PICK_MAX_NUM", 0));
        Activity picker = open(ask);
        RecyclerView grid = openAlbum(picker);
        tap(grid, b);
        tap(grid, a);
        picker.findViewById(R.id.selector_done_btn).performClick();
        shadowOf(curveEditor).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // b was tapped before a, so part 0 holds b and part 1 holds a.
        assertArrayEquals(paths(b, a), paths(curveEditor));
        // The curve's shapes draw the border themselves.
        ((SeekBar) curveEditor.findViewById(R.id.border_width_sb)).setProgress(30);
        // Border progress 30 gives a padding ratio of 0.03 on the shape itself, not a helper
        // borderWidth.
        assertEquals(0.03f, ((BorderShape) layout(curveEditor)).getPaddingRatio(), 1e-6);
        save(curveEditor);
    }

    /**
     * The same photo tapped six times counts as six picks. That is more than a grid layout holds,
     * so the tiling editor opens; a single pick then falls back to the grid editor.
     */
    @Test
    public void morePhotosThanAGridHoldsAreTiledAndOnePhotoFillsEveryGridPart() throws Exception {
        Uri a = photo("a.jpg");
        HomeActivity home = startHome();
        Activity picker = open(click(home, R.id.btn_home_collage));
        RecyclerView grid = openAlbum(picker);
        for (int i = 0; i < 6; i++) tap(grid, a);
        picker.findViewById(R.id.selector_done_btn).performClick();
        Activity editor = open(shadowOf(picker).getNextStartedActivity());
        assertEquals(CollageFEditorActivity.class, editor.getClass());
        // Rows of 2 to 5 columns; with 4 columns the last row's two photos share its width.
        ViewGroup thumbs = editor.findViewById(R.id.collage_layouts_ll);
        assertEquals(4, thumbs.getChildCount());
        // Child 2 is the 4-column tiling. Six photos give a full row of four and a last row of
        // two.
        thumbs.getChildAt(2).performClick();
        TemplateLayout tiles = (TemplateLayout) layout(editor);
        assertEquals(6, tiles.getNumOfParts());
        // Part 5 is the second photo of the last row.
        assertEquals(new RectF(0.5f, 0, 0.5f, 0.5f), tiles.getRect(5));
        save(editor);

        // A fresh picker from the same home screen, this time with only one photo.
        picker = open(click(home, R.id.btn_home_collage));
        tap(openAlbum(picker), a);
        picker.findViewById(R.id.selector_done_btn).performClick();
        editor = open(shadowOf(picker).getNextStartedActivity());
        assertEquals(CollageDEditorActivity.class, editor.getClass());
        // No grid layout has one part: all are offered, each part showing the photo.
        assertEquals(10, ((ViewGroup) editor.findViewById(R.id.collage_layouts_ll)).getChildCount());
        // Any part can be tapped, because with one photo every part shows the same single path.
        tapPart(editor, 0.75f, 0.5f);
        editor.findViewById(R.id.collage_replace_btn).performClick();
        Intent ask = shadowOf(editor).getNextStartedActivity();
        // The result is built by hand with a path that is not in MediaStore. The editor still
        // holds exactly one path, now "b.jpg".
        shadowOf(editor).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("INTENT_PATHS", new String[]{"b.jpg"}));
        assertArrayEquals(new String[]{"b.jpg"}, paths(editor));
    }

    /**
     * The tap lies inside the left part's bounding box but right of the slanted edge. Only part 1
     * changing, from b.jpg to c.jpg, shows the hit test follows the curve and not the box.
     */
    @Test
    public void tapInACurvePartPicksThatPart() {
        HomeActivity home = startHome();
        Activity templates = open(click(home, R.id.btn_home_template));
        Activity editor = open(tapTemplate(templates, R.id.template_curves_rv, 1)); // Slant
        Intent ask = shadowOf(editor).getNextStartedActivity();
        // The picker is skipped: two paths are handed back as its result.
        shadowOf(editor).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("INTENT_PATHS", new String[]{"a.jpg", "b.jpg"}));
        // right of the slanted divider, inside the left part's bounds
        tapPart(editor, 0.65f, 0.5f);
        editor.findViewById(R.id.collage_replace_btn).performClick();
        ask = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("INTENT_PATHS", new String[]{"c.jpg"}));
        assertArrayEquals(new String[]{"a.jpg", "c.jpg"}, paths(editor));
    }

    /** Save finishes the editor with a JPEG of the collage in the output folder; the gallery lists it and opens it. */
    private static void save(Activity editor) {
        // The collage is saved at 1080 x 1080, whatever the photos' 64 x 48 size.
        editor.findViewById(R.id.editor_save_btn).performClick();
        assertTrue(editor.isFinishing());
        // Takes the first file the output folder lists; it is expected to be the JPEG just saved.
        File file = MediaFileUtils.getFiles(editor, null).get(0);
        assertTrue(file.getName().endsWith(".jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(1080, bounds.outWidth);
        assertEquals(1080, bounds.outHeight);

        // A new home screen is started; the clips button starts the gallery for a result, so its
        // intent comes from getNextStartedActivityForResult.
        HomeActivity home = startHome();
        home.findViewById(R.id.btn_clips).performClick();
        Activity gallery = open(shadowOf(home).getNextStartedActivityForResult().intent);
        GridView files = gallery.findViewById(R.id.gallery_gv);
        // Clicking item 0 must open the saved file in PhotoActivity, passed as the INTENT_FILE
        // extra.
        files.performItemClick(files.getChildAt(0), 0, 0);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(file, view.getSerializableExtra("INTENT_FILE"));
        // Starting the viewer through resume checks that it opens the file without throwing.
        open(view);
    }

    /**
     * The layout shown is the one at the helper's layoutIndex in its layouts list.
     */
    private static CollageLayout layout(Activity editor) {
        Object helper = ReflectionHelpers.getField(editor, "helper");
        List<CollageLayout> layouts = ReflectionHelpers.getField(helper, "layouts");
        return layouts.get(ReflectionHelpers.<Integer>getField(helper, "layoutIndex"));
    }

    private static String[] paths(Activity editor) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "helper"), "paths");
    }

    /**
     * Maps MediaStore rows to their DATA file paths, which is the form the editor's paths array
     * holds.
     */
    private static String[] paths(Uri... photos) {
        String[] paths = new String[photos.length];
        for (int i = 0; i < paths.length; i++) paths[i] = dataOf(photos[i]);
        return paths;
    }

    /** A real 64 x 48 JPEG in the DCIM album. */
    private static Uri photo(String name) throws IOException {
        // ImageIO encodes an all-black RGB image, so the bytes are a JPEG that decodes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
        return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", name, 0, bytes.toByteArray());
    }

    /** A tap on the collage at a point given as fractions of the collage. */
    private static void tapPart(Activity editor, float x, float y) {
        // Waits until the ImageView is laid out, since before that its image matrix does not place
        // the drawable on screen.
        ImageView collage = editor.findViewById(R.id.collage_iv);
        waitFor(() -> collage.getWidth() > 0);
        Drawable image = collage.getDrawable();
        // Fractions are scaled to drawable pixels, then mapped to view pixels. For example, 0.25
        // of a drawable 200 wide is 50 before mapping.
        float[] point = {x * image.getIntrinsicWidth(), y * image.getIntrinsicHeight()};
        collage.getImageMatrix().mapPoints(point);
        // A down and an up at the same point 10 ms apart make a tap and not a drag.
        collage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        collage.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    private static Intent tapTemplate(Activity templates, int listId, int position) {
        RecyclerView rv = templates.findViewById(listId);
        // The list is measured and laid out by hand so it binds view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(templates).getNextStartedActivity();
    }

    /** The picker's grid with the DCIM album opened. */
    private static RecyclerView openAlbum(Activity picker) {
        // The grid is the first child of selector_fl. It first lists albums, and the tap on child
        // 0 opens the first album, the DCIM one that photo fills.
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(R.id.selector_fl)).getChildAt(0);
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        return grid;
    }

    private static void tap(RecyclerView grid, Uri item) {
        // A one-element array lets the lambda hand the matched view out, since it can only change
        // an effectively final local's contents.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                Object tag = grid.getChildAt(i).getTag();
                // A photo's row is matched by comparing the ImageModel id with the row id in its
                // MediaStore URI. If no row ever matches, waitFor fails after its timeout.
                if (tag instanceof ImageModel && ((ImageModel) tag).imageId == ContentUris.parseId(item)) {
                    found[0] = grid.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        found[0].performClick();
    }
}
