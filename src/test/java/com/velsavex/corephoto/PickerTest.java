/*
 * Robolectric tests drive the photo and video pickers that HomeActivity's buttons open, over files
 * inserted into MediaStore with TestSupport.addMedia. Each test taps album and item cells, which
 * are located by the model objects stored in their view tags. It then checks the activity the
 * picker starts next, or the result it sets: the forwarded class and the paths carried in
 * INTENT_PATHS and INTENT_IMAGE_MODELS. The helper grid returns the RecyclerView currently shown,
 * openAlbum clicks into an album, and cell polls through waitFor until the wanted cell is laid
 * out.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velsavex.corephoto.view.multiphotoselector.model.AlbumModel;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.velsavex.photoslideshow.HomeActivity;
import com.velsavex.photoslideshow.Photo2VideoActivity;
import com.velsavex.videolib.CollageDEditorActivity;
import com.velsavex.videolib.CollageFEditorActivity;
import com.velsavex.videolib.ReverseMediaActivity;
import com.velsavex.videolib.SquareEditorActivity;
import com.velsavex.videolib.SquareMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The three pickers, each from its home button, on media put into MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both media-read permissions before each test, since every test below opens a
        // picker that lists MediaStore content.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @Test
    public void photoPickerForwardsThePicksToTheSlideshow() {
        Uri a = photo("DCIM", "a.jpg");
        Uri b = photo("DCIM", "b.jpg");
        // A third photo in a second folder gives the album list two cells, DCIM and Pictures,
        // which is the count waited for below.
        photo("Pictures", "c.jpg");
        HomeActivity home = startHome();
        Activity picker = open(click(home, R.id.btn_slideshow));

        RecyclerView grid = grid(picker);
        // The album list fills in after the picker opens, so the test polls for both cells instead
        // of reading the grid at once.
        waitFor(() -> grid.getChildCount() == 2);
        View camera = cell(grid, "DCIM");
        // The DCIM cell's count label reads 2 because only a and b were added under that album.
        assertEquals("2", ((TextView) camera.findViewById(R.id.item_selector_count_tv)).getText().toString());
        // Clicking an album swaps the album list for that album's photos inside the same
        // RecyclerView, so grid stays valid.
        camera.performClick();
        tap(grid, a);
        tap(grid, b);
        // Tapping a again adds it a second time rather than removing it, so the picks are a, b, a
        // in that order.
        tap(grid, a);
        // The cell of a shows 2, the number of times it is in the picks.
        waitFor(() -> "2".contentEquals(((TextView) cell(grid, a).findViewById(R.id.item_count_tv)).getText()));
        // Back inside an album returns to the album list, which the Pictures cell on the next line
        // confirms, and does not finish the picker.
        picker.onBackPressed();
        cell(grid, "Pictures");
        assertFalse(picker.isFinishing());
        picker.findViewById(R.id.selector_done_btn).performClick();

        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not return it again.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(Photo2VideoActivity.class.getName(), next.getComponent().getClassName());
        String[] paths = {dataOf(a), dataOf(b), dataOf(a)};
        assertArrayEquals(paths, next.getStringArrayExtra("INTENT_PATHS"));
        // Both extras carry the same three paths in pick order, a duplicate included.
        assertArrayEquals(paths, paths(next.getParcelableArrayListExtra("INTENT_IMAGE_MODELS")));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void onePickOpensTheEditorAndCollagePicksOpenTheCollageEditor() {
        Uri a = photo("DCIM", "a.jpg");
        Uri b = photo("DCIM", "b.jpg");
        HomeActivity home = startHome();

        Activity picker = open(click(home, R.id.btn_home_square));
        // The square picker hides the selector bar (count and done button), so a single tap is the
        // whole pick.
        assertEquals(View.GONE, picker.findViewById(R.id.selector_bar_ll).getVisibility());
        RecyclerView grid = openAlbum(picker, "DCIM");
        // With one pick allowed, the tap forwards at once to the square editor, with no done
        // click.
        tap(grid, b);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(SquareEditorActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new String[]{dataOf(b)}, next.getStringArrayExtra("INTENT_PATHS"));

        // The same home activity opens a second picker, which starts with its own fresh grid.
        picker = open(click(home, R.id.btn_home_collage));
        grid = openAlbum(picker, "DCIM");
        tap(grid, a);
        tap(grid, b);
        picker.findViewById(R.id.selector_done_btn).performClick();
        next = shadowOf(picker).getNextStartedActivity();
        // Two photos are few enough for CollageDEditorActivity, unlike the 15-pick case below.
        assertEquals(CollageDEditorActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new String[]{dataOf(a), dataOf(b)}, next.getStringArrayExtra("INTENT_PATHS"));
    }

    @Test
    public void videoPickerShowsDurationsPlaysAClipAndForwardsThePick() {
        // 83000 ms is 83 s, that is 1 min 23 s, which the cell shows as 01:23.
        Uri v = video("Movies", "v.mp4", 83000);
        HomeActivity home = startHome();
        Activity picker = open(click(home, R.id.btn_video_reverse));
        RecyclerView grid = openAlbum(picker, "Movies");

        View cell = cell(grid, v);
        assertEquals("01:23", ((TextView) cell.findViewById(R.id.item_video_tv)).getText().toString());
        // Video cells in this picker show no check mark, because a tap on the cell forwards
        // straight away.
        assertEquals(View.GONE, cell.findViewById(R.id.item_check_iv).getVisibility());
        cell.findViewById(R.id.item_zoom_iv).performClick();
        // The zoom icon opens a dialog whose VideoView is pointed at the file's path.
        VideoView player = ShadowDialog.getLatestDialog().findViewById(R.id.play_vv);
        assertEquals(dataOf(v), shadowOf(player).getVideoURIString());

        cell.performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ReverseMediaActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new String[]{dataOf(v)}, next.getStringArrayExtra("INTENT_PATHS"));
    }

    @Test
    public void photoVideoPickerForwardsTheVideoAndThePhotoAsClips() throws Exception {
        Uri v = video("Movies", "v.mp4", 3000);
        Uri p = photo("DCIM", "p.jpg");
        // A clip made from the photo before is reused (PhotoToVideoUtils), so no encoder runs here.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), ContentUris.parseId(p) + ".mp4");
        // Only the file's existence is relied on; its one byte is never read as video.
        java.nio.file.Files.write(clip.toPath(), new byte[]{1});
        HomeActivity home = startHome();
        Activity picker = open(click(home, R.id.btn_video_square));

        ViewPager pager = picker.findViewById(R.id.selector_vp);
        // The pager opens on tab 0, which holds the Movies album; tab 1 holds DCIM.
        assertEquals(0, pager.getCurrentItem());
        tap(openAlbum(picker, "Movies"), v);
        // smoothScroll false puts page 1 in place at once, so grid() finds it as the current page.
        pager.setCurrentItem(1, false);
        tap(openAlbum(picker, "DCIM"), p);
        picker.findViewById(R.id.selector_done_btn).performClick();

        // The forward comes after work off the click, so the test polls until an intent has been
        // queued.
        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(SquareMediaActivity.class.getName(), next.getComponent().getClassName());
        // This picker forwards models only; INTENT_PATHS stays unset.
        assertNull(next.getStringArrayExtra("INTENT_PATHS"));
        ArrayList<ImageModel> models = next.getParcelableArrayListExtra("INTENT_IMAGE_MODELS");
        // The photo's entry points at the cached clip, not at the photo itself.
        assertArrayEquals(new String[]{dataOf(v), clip.getAbsolutePath()}, paths(models));
        assertEquals(1, models.get(0).mediaType);
        // Both entries are type 1, the same type as the video, because the photo now stands as a
        // clip.
        assertEquals(1, models.get(1).mediaType);
    }

    @Test
    public void picksOutsideTheLimitsAreRefused() {
        Uri a = photo("DCIM", "a.jpg");
        HomeActivity home = startHome();
        Activity picker = open(click(home, R.id.btn_home_collage));
        // Done with zero picks against a minimum of 1 shows a toast and starts nothing.
        picker.findViewById(R.id.selector_done_btn).performClick();
        assertEquals("Please select at least 1.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());

        RecyclerView grid = openAlbum(picker, "DCIM");
        // Sixteen taps on one photo: the first 15 are taken as repeats, and the sixteenth is
        // refused.
        for (int i = 0; i < 16; i++) tap(grid, a);
        assertEquals("You can select at most 15.", ShadowToast.getTextOfLatestToast());
        assertEquals("15/15", ((TextView) picker.findViewById(R.id.selector_count_tv)).getText().toString());
        assertNull(shadowOf(picker).getNextStartedActivity());
        // More photos than a grid holds go to the free-form collage editor.
        picker.findViewById(R.id.selector_done_btn).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(CollageFEditorActivity.class.getName(), next.getComponent().getClassName());
        // All 15 picks are forwarded, repeats included.
        assertEquals(15, next.getStringArrayExtra("INTENT_PATHS").length);
    }

    @Test
    public void aPickerMadeAgainBySystemStillTakesPicksAndWithoutForwardReturnsThem() {
        Uri v = video("Movies", "v.mp4", 3000);
        // As BaseCollageActivity.pickMultipleVideo asks: no forward class, so the picks come back as the result.
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), com.velsavex.videolib.MultiPhotoVideoSelectorActivity.class)
                .setAction("ACTION_MULTIPLE_PICK").putExtra("INTENT_MULTIPLE_PICK_MIN_NUM", 1)
                .putExtra("INTENT_MULTIPLE_PICK_MAX_NUM", 2);
        // setup() takes the activity through create, start and resume with the pick-request
        // intent.
        ActivityController<com.velsavex.videolib.MultiPhotoVideoSelectorActivity> controller =
                Robolectric.buildActivity(com.velsavex.videolib.MultiPhotoVideoSelectorActivity.class, ask).setup();
        // recreate() replaces the activity with a new instance, as after a configuration change,
        // so the picker must be read again from controller.get().
        controller.recreate();
        Activity picker = controller.get();
        RecyclerView grid = openAlbum(picker, "Movies");
        // Back from the album shows the album list; reopening Movies in the same grid shows the
        // picks still work after recreation.
        picker.onBackPressed();
        cell(grid, "Movies").performClick();
        assertFalse(picker.isFinishing());
        tap(grid, v);
        picker.findViewById(R.id.selector_done_btn).performClick();

        // With no forward class the picks come back through setResult with RESULT_OK, and the
        // picker finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new String[]{dataOf(v)}, result.getStringArrayExtra("INTENT_PATHS"));
        ArrayList<ImageModel> models = result.getParcelableArrayListExtra("INTENT_IMAGE_MODELS");
        assertEquals(1, models.get(0).mediaType);
        assertTrue(picker.isFinishing());
    }

    /** Robolectric's MediaStore names the album (bucket) after the top folder, e.g. DCIM. */
    private static Uri photo(String album, String name) {
        return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album + "/Camera", name, 0, new byte[]{1});
    }

    private static Uri video(String album, String name, long durationMs) {
        // durationMs is stored with the video and shown by the picker as mm:ss, e.g. 83000 as
        // 01:23.
        return addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, album + "/Clips", name, durationMs, new byte[]{1});
    }

    /** The grid of the picker's shown fragment (in the pager: the current tab). */
    private static RecyclerView grid(Activity picker) {
        ViewPager pager = picker.findViewById(R.id.selector_vp);
        // A picker without a pager hosts a single fragment in selector_fl, whose first child is
        // the grid.
        if (pager == null) {
            return (RecyclerView) ((ViewGroup) picker.findViewById(R.id.selector_fl)).getChildAt(0);
        }
        // The pager can keep neighbouring pages attached, so the current page is the RecyclerView
        // whose left edge equals the pager's scroll offset. For example, after setCurrentItem(1)
        // the scroll offset is one page width, matching page 1's left edge. The poll repeats until
        // exactly one child matches.
        List<RecyclerView> grids = new ArrayList<>();
        waitFor(() -> {
            grids.clear();
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child instanceof RecyclerView && child.getLeft() == pager.getScrollX()) grids.add((RecyclerView) child);
            }
            return grids.size() == 1;
        });
        return grids.get(0);
    }

    private static RecyclerView openAlbum(Activity picker, String album) {
        RecyclerView grid = grid(picker);
        // Waits for the album list to lay out at least one cell before searching it.
        waitFor(() -> grid.getChildCount() > 0);
        cell(grid, album).performClick();
        return grid;
    }

    private static void tap(RecyclerView grid, Uri item) {
        cell(grid, item).performClick();
    }

    /** The laid-out cell of an album (by name) or of an item (by its MediaStore uri). */
    private static View cell(RecyclerView grid, Object key) {
        // A one-element array lets the lambda hand back the found view, as lambdas may only
        // capture effectively final locals.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                Object tag = grid.getChildAt(i).getTag();
                // Album cells carry an AlbumModel tag and are matched by name. Item cells carry an
                // ImageModel tag and are matched when the Uri's trailing id equals imageId. A
                // String key therefore never matches an item, and a Uri key never equals an album
                // name.
                if (tag instanceof AlbumModel ? ((AlbumModel) tag).albumName.equals(key)
                        : tag instanceof ImageModel && key instanceof Uri && ContentUris.parseId((Uri) key) == ((ImageModel) tag).imageId) {
                    found[0] = grid.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String[] paths(List<ImageModel> models) {
        // Paths are taken in list order, so they can be compared with assertArrayEquals against an
        // expected sequence.
        String[] paths = new String[models.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = models.get(i).path;
        return paths;
    }
}
