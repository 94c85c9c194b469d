/*
 * Robolectric tests for the "My clips" gallery and the screens it opens. Setup writes two fake
 * MP4s and a JPEG into the app's external files directory with spaced modification times, and
 * registers player metadata for the newest clip. Each test opens the gallery from Home and taps a
 * grid position: 0 is the newest clip, which opens the video player, and 1 is the photo, which
 * opens the viewer. It then drives the toolbar menus and dialogs. Removal is checked against the
 * file, a MediaStore row inserted by the test, and the static shouldRefresh flag.
 */
package com.velsavex.corevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.velsavex.TestSupport;
import com.velsavex.photoslideshow.HomeActivity;
import com.velsavex.videolib.GalleryActivity;
import com.velsavex.videolib.PhotoActivity;
import com.velsavex.videolib.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** "My clips": the gallery of the app's outputs, the video player and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Application app;
    private File oldClip;
    private File photo;
    private File newClip;

    @Before
    public void putOutputs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.forgetFileProviderRoots();
        // The flag is static and outlives each test. It is reset so the checks after a photo
        // removal or a cancelled removal see only that test's effect.
        com.velsavex.corephoto.GalleryActivity.shouldRefresh = false;
        File dir = app.getExternalFilesDir(null);
        // Times of 100 s, 200 s and 300 s give the newest-first order new, photo, old. new.mp4's
        // 3072 bytes appear as 3.0 KB in the info dialog.
        oldClip = write(new File(dir, "old.mp4"), 1000, 100_000L);
        photo = new File(dir, "photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        photo.setLastModified(200_000L);
        newClip = write(new File(dir, "new.mp4"), 3072, 300_000L);
        Uri uri = Uri.fromFile(newClip);
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        // 65000 ms is shown as 01:05 by the info dialog.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
    }

    private static File write(File file, int size, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are zeros. Only the file's size and time matter here.
            out.write(new byte[size]);
        }
        // Set after the stream closes, because writing would update the time again.
        file.setLastModified(modified);
        return file;
    }

    /** Home, "My clips": the gallery opened for a result. */
    private ActivityController<GalleryActivity> openGallery() {
        HomeActivity home = TestSupport.startHome();
        home.findViewById(R.id.btn_clips).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // Request code 1 is the one Home is expected to use for the gallery.
        assertEquals(1, request.requestCode);
        return Robolectric.buildActivity(GalleryActivity.class, request.intent).setup();
    }

    private static List<Object> items(Activity gallery) {
        GridView grid = gallery.findViewById(R.id.gallery_gv);
        List<Object> items = new ArrayList<>();
        // The adapter's items are the File objects themselves, so tests compare them directly with
        // List.of(files).
        for (int i = 0; i < grid.getAdapter().getCount(); i++) items.add(grid.getAdapter().getItem(i));
        return items;
    }

    private static Intent tap(Activity gallery, int position) {
        GridView grid = gallery.findViewById(R.id.gallery_gv);
        // The item's id is passed as its position. The child view must already be laid out, which
        // setup() ensures.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(gallery).getNextStartedActivity();
    }

    private static void clickMenu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu is filled in after posted work runs. assertNotNull gives a clear failure if the
        // item is missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private VideoPlayerActivity openPlayer(Activity gallery) {
        Intent play = tap(gallery, 0);
        return Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
    }

    @Test
    public void galleryListsOutputsNewestFirstAndOpensEachKind() {
        Activity gallery = openGallery().get();
        assertEquals(List.of(newClip, photo, oldClip), items(gallery));
        GridView grid = gallery.findViewById(R.id.gallery_gv);
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.photo_iv);
        // The video thumbnail is waited for, so it is expected to arrive later. The photo's grid
        // child is itself an ImageView, whose drawable is checked at once.
        TestSupport.waitFor(() -> thumb.getDrawable() != null);
        assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult play = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), play.intent.getComponent().getClassName());
        // 101 is the request code the gallery uses for the player.
        assertEquals(101, play.requestCode);
        assertEquals(newClip, play.intent.getSerializableExtra("INTENT_FILE"));

        Intent view = tap(gallery, 1);
        assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(photo, view.getSerializableExtra("INTENT_FILE"));
    }

    @Test
    public void playerPlaysTheTappedVideo() {
        VideoPlayerActivity player = openPlayer(openGallery().get());
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.local_vv));
        assertEquals(newClip.getAbsolutePath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void removeAfterOkDeletesFileAndRowAndGalleryReloads() {
        // A row for the clip gives the removal something to delete from MediaStore.
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", newClip);
        ActivityController<GalleryActivity> gallery = openGallery();
        VideoPlayerActivity player = openPlayer(gallery.get());
        // The gallery is stopped as it would be behind the player. Restarting it below must reload
        // the list without the removed clip.
        gallery.pause().stop();

        clickMenu(player, R.id.menu_remove);
        assertEquals("Remove new.mp4?", message((AlertDialog) ShadowDialog.getLatestDialog()));
        // OK deletes both the file and its row, then closes the player.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertFalse(newClip.exists());
        assertEquals(0, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newClip));
        assertTrue(player.isFinishing());

        gallery.restart().start().resume();
        assertEquals(List.of(photo, oldClip), items(gallery.get()));
    }

    @Test
    public void cancelledRemoveKeepsTheVideo() {
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", newClip);
        VideoPlayerActivity player = openPlayer(openGallery().get());
        clickMenu(player, R.id.menu_remove);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(newClip.exists());
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newClip));
        assertFalse(player.isFinishing());
        // A cancelled removal sets no refresh flag.
        assertFalse(com.velsavex.corephoto.GalleryActivity.shouldRefresh);
    }

    @Test
    public void infoShowsResolutionDurationSizeAndPath() {
        VideoPlayerActivity player = openPlayer(openGallery().get());
        clickMenu(player, R.id.btn_info);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 640x360 from the metadata; 65000 ms is 1 min 5 s; 3072 / 1024 = 3.0 KB.
        assertEquals("Resolution: 640x360\nDuration: 01:05\nSize: 3.0 KB\nPath: " + newClip.getAbsolutePath(),
                message(dialog));
    }

    @Test
    public void shareSendsTheVideo() throws Exception {
        VideoPlayerActivity player = openPlayer(openGallery().get());
        clickMenu(player, R.id.menu_share);
        assertSent(player, "video/*", newClip);
    }

    @Test
    public void photoViewerShowsSharesAndDeletesThePhoto() throws Exception {
        Activity viewer = TestSupport.open(tap(openGallery().get(), 1));
        assertNotNull(((ImageView) viewer.findViewById(R.id.photo_iv)).getDrawable());

        clickMenu(viewer, R.id.menu_share);
        assertSent(viewer, "image/*", photo);

        clickMenu(viewer, R.id.menu_remove);
        assertEquals("Remove photo.jpg?", message((AlertDialog) ShadowDialog.getLatestDialog()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(photo.exists()); // it had no MediaStore row: nothing else to remove
        assertTrue(com.velsavex.corephoto.GalleryActivity.shouldRefresh);
        assertTrue(viewer.isFinishing());
    }

    /** The MediaStore row of an output file: inserted, then pointed at the file (as the media scanner would). */
    private void addRow(Uri table, String relativePath, File file) {
        // Inserted with name and relative path, then pointed at the file through DATA, so rows()
        // can find it by absolute path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri row = app.getContentResolver().insert(table, values);
        values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        app.getContentResolver().update(row, values, null, null);
        assertEquals(1, rows(table, file));
    }

    private int rows(Uri table, File file) {
        // Counts rows whose DATA column equals the file's absolute path: 1 after addRow, 0 after
        // removal.
        try (Cursor cursor = app.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            return cursor.getCount();
        }
    }

    /** The started chooser carries an ACTION_SEND of the file's bytes with the mime type. */
    private void assertSent(Activity activity, String mime, File file) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mime, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream Uri is queried rather than compared. A matching display name and byte size
        // show that it points at the same file.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor cursor = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
