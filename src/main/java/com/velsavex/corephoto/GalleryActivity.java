package com.velsavex.corephoto;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.corephoto.support.MediaFileUtils;
import com.velsavex.corephoto.view.adapter.BaseFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the app's output files; a tap opens the file.
 */
public class GalleryActivity extends AppCompatActivity {
    /**
     * Set by screens that changed the files; the list is reloaded on the next resume.
     */
    public static boolean shouldRefresh;

    protected List<Object> filesWithAd = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        populateFiles();
        adapter = getBaseAdapter();
        GridView gridView = findViewById(R.id.gallery_gv);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> goPhotoActivity(position, false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldRefresh) {
            shouldRefresh = false;
            populateFiles();
            adapter.notifyDataSetChanged();
        }
    }

    protected BaseAdapter getBaseAdapter() {
        return new BaseFileAdapter(this, filesWithAd);
    }

    protected void goPhotoActivity(int index, boolean isCollageSrc) {
        Intent intent = new Intent(this, getActivityClass(402));
        intent.putExtra("INTENT_FILE", (File) filesWithAd.get(index));
        startActivity(intent);
    }

    protected void populateFiles() {
        filesWithAd.clear();
        filesWithAd.addAll(MediaFileUtils.getFiles(this, null));
        addNativeAd();
    }

    protected void addNativeAd() {
    }

    protected Class<?> getActivityClass(int id) {
        return null;
    }
}
