package com.velsavex.corephoto;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavex.corephoto.support.BitmapUtils;
import com.xcsz.module.base.BaseApp;

/**
 * Shows the photo passed as INTENT_PATHS (one path) whole, fitted to the screen.
 */
public class PhotoPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(BitmapUtils.decodeBitmap(getIntent().getStringArrayExtra("INTENT_PATHS")[0],
                BaseApp.getScreenWidth(this), BaseApp.getScreenHeight(this)));
        setContentView(imageView);
    }
}
