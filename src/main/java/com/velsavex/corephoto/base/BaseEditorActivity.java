package com.velsavex.corephoto.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.helper.BaseEditorHelper;
import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corephoto.support.BlurUtils;
import com.velsavex.corephoto.support.FileNameUtil;
import com.xcsz.module.base.ui.ToastUtil;

import java.io.File;

/**
 * Shared base of the photo editor screens; each subclass supplies its helper in initHelper().
 */
public class BaseEditorActivity extends AppCompatActivity {
    protected BaseEditorHelper helper;
    protected BaseEditorHelper baseHelper;
    protected Bitmap photo;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper();
    }

    protected void initHelper() {
    }

    /**
     * The single-photo editors: shows the picked photo (INTENT_PATHS[0]) with the operation
     * applied; the options chosen below it re-render it, Save writes it out.
     */
    protected void setPhotoContent() {
        setContentView(R.layout.activity_photo_editor);
        imageView = findViewById(R.id.editor_iv);
        photo = BitmapUtils.decodeBitmap(getIntent().getStringArrayExtra("INTENT_PATHS")[0],
                BaseEditorHelper.MAX_PHOTO_SIZE, BaseEditorHelper.MAX_PHOTO_SIZE);
        findViewById(R.id.editor_save_btn).setOnClickListener(v -> save(render(photo)));
        updatePhoto();
    }

    protected void addOption(String name, Runnable action) {
        Button button = new Button(this);
        button.setText(name);
        button.setOnClickListener(v -> {
            action.run();
            updatePhoto();
        });
        ((LinearLayout) findViewById(R.id.editor_options_ll)).addView(button);
    }

    protected void updatePhoto() {
        imageView.setImageBitmap(renderPreview(photo));
    }

    protected Bitmap renderPreview(Bitmap photo) {
        return render(photo);
    }

    /**
     * A copy of the photo at full size, blurred: downscaled by blurScale, blurred, drawn back up.
     */
    protected Bitmap blurredCopy(Bitmap photo, int blurScale, int blurRadius) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, w / blurScale), Math.max(1, h / blurScale), true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(BlurUtils.blur(small, blurRadius, true), null, new Rect(0, 0, w, h), null);
        return out;
    }

    /**
     * The editor's operation on the photo; the photo itself is never changed.
     */
    protected Bitmap render(Bitmap photo) {
        return photo;
    }

    /**
     * Writes the edited picture as a JPEG to the output folder and closes the editor.
     */
    public void save(Bitmap bitmap) {
        File file = FileNameUtil.saveOutputJpeg(bitmap, false);
        ToastUtil.show(this, getString(R.string.editor_saved, file.getPath()));
        finish();
    }
}
