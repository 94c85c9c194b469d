/*
 * Gallery of saved output files that lets videos open in a player while images keep the base photo
 * viewer. populateFiles fills the shared filesWithAd list with the files that exist and then adds
 * a native ad, so the list can hold non-File entries that taps ignore. The player is started for a
 * result, and its answer records which file to edit and with which editor type.
 */
package com.velsavex.corevideo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.velsavex.corephoto.support.MediaFileUtils;
import com.velsavex.corevideo.view.videofile.VideoFileAdapter;

import java.io.File;
import java.util.List;

public class GalleryActivity extends com.velsavex.corephoto.GalleryActivity {
    protected File fileToEdit;
    protected int editorType;

    public static final String INTENT_EDITOR_TYPE = "INTENT_EDITOR_TYPE";
    protected static final int REQ_VIDEO_EDIT = 101;
    protected static final int MODE_VIDEO_PLAYER = 301;

    private void goPlayerActivity(File outFile) {
        Intent intent = new Intent(this, getActivityClass(MODE_VIDEO_PLAYER));
        intent.putExtra("INTENT_FILE", outFile);
        startActivityForResult(intent, REQ_VIDEO_EDIT);
    }

    @Override
    protected BaseAdapter getBaseAdapter() {
        // The adapter shares filesWithAd, so populateFiles changes what it shows.
        return new VideoFileAdapter(this, filesWithAd);
    }

    @Override
    protected void goPhotoActivity(int index, boolean isCollageSrc) {
        // Ad entries are not Files and are skipped, as are files that no longer exist and names
        // ending in neither .mp4 nor .jpg.
        Object item = filesWithAd.get(index);
        if (item instanceof File) {
            File file = (File) item;
            if (file.exists()) {
                String filename = file.getName();
                if (filename.endsWith(".mp4")) {
                    goPlayerActivity(file);
                } else if (filename.endsWith(".jpg")) {
                    super.goPhotoActivity(index, isCollageSrc);
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQ_VIDEO_EDIT) {
            // Expects the player to return the file and editor type; the type defaults to 0 when
            // absent.
            fileToEdit = (File) data.getSerializableExtra("INTENT_FILE");
            editorType = data.getIntExtra(INTENT_EDITOR_TYPE, 0);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* check from intent */
        if (getIntent() != null && getIntent().getExtras() != null) {
            // When launched with an output path, as after a video was generated, the player opens
            // right away for that file.
            String path = getIntent().getExtras().getString("INTENT_OUT_PATH");
            if (path != null) {
                goPlayerActivity(new File(path));
            }
        }

    }

    @Override
    protected void populateFiles() {
        // Cleared first so that repeated calls do not duplicate entries.
        filesWithAd.clear();
        List<File> files = MediaFileUtils.getFiles(this, null);
        if (files != null) {
            for (File file : files) {
                if (file != null && file.exists()) {
                    filesWithAd.add(file);
                }
            }
        }
        // The ad is added after the files, so file indexes come before it.
        addNativeAd();
    }
}
