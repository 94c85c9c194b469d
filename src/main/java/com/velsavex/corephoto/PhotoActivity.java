package com.velsavex.corephoto;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.corephoto.support.BitmapUtils;
import com.xcsz.module.base.BaseApp;

import java.io.File;

/**
 * Shows the photo file passed as INTENT_FILE, scaled to the screen.
 */
public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        File file = (File) getIntent().getSerializableExtra("INTENT_FILE");
        imageView.setImageBitmap(BitmapUtils.decodeBitmap(file.getAbsolutePath(), BaseApp.getScreenWidth(this), BaseApp.getScreenHeight(this)));
    }
}
