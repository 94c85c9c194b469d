/*
 * Checks under Robolectric that the app's launcher screen comes up with every home button present
 * and shown. The test finds the launcher activity from the package's launch intent rather than
 * naming it, and drives it to resumed. It then dumps the visible view tree to standard output
 * through print, and only after that asserts each button id, so the dump is printed even when an
 * assertion fails. print walks the tree depth first and appends one line per view to the shared
 * StringBuilder.
 */
package com.velsavex.photoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavex.corevideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: launches the launcher activity the way Android does (the Application, then
 * the activity through onResume) and prints each visible view with its id and text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheHomeButtons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fails early if the manifest's application class is not the one the app expects, before
        // any activity is built.
        assertEquals(com.velsavex.videolib.CoreVideoApp.class, context.getClass());
        // getLaunchIntentForPackage returns null when no activity declares the MAIN/LAUNCHER
        // filter, and the next assertion turns that into a clear failure.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume and makes the window visible, so the
        // isShown checks below see views attached to a shown window.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), 0, screen);
        System.out.println(screen);

        int[] buttons = {R.id.btn_slideshow, R.id.btn_video_square, R.id.btn_video_reverse,
                R.id.btn_video_compress, R.id.btn_video2audio, R.id.btn_home_speed, R.id.btn_video_mixer,
                R.id.btn_home_camera, R.id.btn_home_square, R.id.btn_home_collage, R.id.btn_clips,
                R.id.btn_home_template};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // The entry name, for example btn_clips, is the failure message, so a missing button
            // is named rather than reported as a bare number.
            assertNotNull(activity.getResources().getResourceEntryName(id), button);
            // isShown is false if this view or any ancestor is not VISIBLE, or if the view is not
            // attached to a window.
            assertTrue(button.isShown());
        }
    }

    static void print(View view, int depth, StringBuilder out) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, so its children never
        // print even if they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Indentation is two spaces per depth, so the decor view starts at column 0 and a
        // grandchild of it at column 4.
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids made at runtime, such as with View.generateViewId, have no resource entry, so
            // getResourceEntryName throws Resources.NotFoundException and the raw integer is
            // printed instead.
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order after the parent's own line, so the output is a
            // pre-order listing of the tree.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1, out);
        }
    }
}
