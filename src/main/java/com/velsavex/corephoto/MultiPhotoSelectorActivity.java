package com.velsavex.corephoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.corephoto.support.PermissionChecker;
import com.velsavex.corephoto.view.multiphotoselector.MultiPhotoSelectorFragment;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.xcsz.module.base.ui.ToastUtil;

import java.util.ArrayList;

/**
 * The picker. Intent action "ACTION_PICK" (one tap picks), "ACTION_MULTIPLE_PICK",
 * "ACTION_MULTIPLE_PICK_FOR_COLLAGE" or "ACTION_MULTIPLE_PICK_FOR_VIDEO" (picks are collected
 * until Done, within INTENT_MULTIPLE_PICK_MIN_NUM..INTENT_MULTIPLE_PICK_MAX_NUM). The picks go to
 * the Class in ACTION_FORWARD_ACTIVITY (started, then this screen finishes), or else back as the
 * RESULT_OK result, as INTENT_IMAGE_MODELS (ArrayList of ImageModel) and INTENT_PATHS (String[];
 * left out for "ACTION_MULTIPLE_PICK_FOR_VIDEO", whose reader BaseMediaActivity would take
 * INTENT_PATHS as one single video).
 * "ACTION_MULTIPLE_PICK_FOR_COLLAGE" opens getActivityClass(1), the grid collage editor, for up to
 * MAX_GRID_PHOTOS photos, and getActivityClass(3), the free-form collage editor, for more (the
 * home screen allows 15); 2, the curve editor, is chosen from the templates only; 4, the preview,
 * opens from a photo's zoom icon.
 */
public class MultiPhotoSelectorActivity extends AppCompatActivity implements MultiPhotoSelectorFragment.OnSelectListener {
    // The largest grid layout (LayoutFactory.createLayouts) has 5 parts.
    private static final int MAX_GRID_PHOTOS = 5;
    protected String action;
    private int minNum;
    private int maxNum;
    private final ArrayList<ImageModel> selectedModels = new ArrayList<>();
    private MultiPhotoSelectorFragment fragment;
    private TextView countTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selector);
        action = getIntent().getAction();
        minNum = getIntent().getIntExtra("INTENT_MULTIPLE_PICK_MIN_NUM", 1);
        maxNum = getIntent().getIntExtra("INTENT_MULTIPLE_PICK_MAX_NUM", 1);
        countTv = findViewById(R.id.selector_count_tv);
        findViewById(R.id.selector_done_btn).setOnClickListener(v -> onDoneClick());
        findViewById(R.id.selector_bar_ll).setVisibility("ACTION_PICK".equals(action) ? View.GONE : View.VISIBLE);
        updateCount();
        if (PermissionChecker.hasStoragePermission(this)) {
            showContent();
        } else {
            PermissionChecker.requestStoragePermission(this, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionChecker.hasStoragePermission(this)) {
            showContent();
        } else {
            finish();
        }
    }

    protected void showContent() {
        fragment = createFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_ACTION", action);
        args.putSerializable("EXTRA_PREVIEW_ACTIVITY", getActivityClass(4));
        fragment.setArguments(args);
        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.selector_fl, fragment).commit();
    }

    protected MultiPhotoSelectorFragment createFragment() {
        return new MultiPhotoSelectorFragment();
    }

    protected MultiPhotoSelectorFragment getCurrentFragment() {
        return fragment;
    }

    @Override
    public void onBackPressed() {
        MultiPhotoSelectorFragment current = getCurrentFragment();
        if (current == null || !current.backToAlbums()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSelect(ImageModel imageModel) {
        if (imageModel.path == null) {
            ToastUtil.show(this, getString(R.string.selector_not_readable));
        } else if ("ACTION_PICK".equals(action)) {
            ArrayList<ImageModel> picks = new ArrayList<>();
            picks.add(imageModel);
            onPicked(picks);
        } else if (selectedModels.size() >= maxNum) {
            ToastUtil.show(this, getString(R.string.selector_max_num, maxNum));
        } else {
            imageModel.selectedCount++;
            selectedModels.add(imageModel);
            updateCount();
        }
    }

    private void onDoneClick() {
        if (selectedModels.size() < minNum) {
            ToastUtil.show(this, getString(R.string.selector_min_num, minNum));
        } else {
            onPicked(selectedModels);
        }
    }

    private void updateCount() {
        countTv.setText(selectedModels.size() + "/" + maxNum);
    }

    protected void onPicked(ArrayList<ImageModel> picks) {
        Class<?> forwardClass = (Class<?>) getIntent().getSerializableExtra("ACTION_FORWARD_ACTIVITY");
        if ("ACTION_MULTIPLE_PICK_FOR_COLLAGE".equals(action)) {
            forwardClass = getActivityClass(picks.size() <= MAX_GRID_PHOTOS ? 1 : 3);
        }
        Intent intent = forwardClass != null ? new Intent(this, forwardClass) : new Intent();
        if (!"ACTION_MULTIPLE_PICK_FOR_VIDEO".equals(action)) {
            String[] paths = new String[picks.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = picks.get(i).path;
            }
            intent.putExtra("INTENT_PATHS", paths);
        }
        intent.putParcelableArrayListExtra("INTENT_IMAGE_MODELS", picks);
        if (forwardClass != null) {
            startActivity(intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    protected Class<?> getActivityClass(int id) {
        return null;
    }
}
