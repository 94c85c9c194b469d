package com.velsavex.corephoto;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corephoto.view.AppAlertDialog;
import com.xcsz.module.base.BaseApp;
import com.xcsz.module.share.ShareHelper;

import java.io.File;

/**
 * Shows the photo file passed as INTENT_FILE, scaled to the screen, and offers share and remove
 * actions as the video player does.
 */
public class PhotoActivity extends AppCompatActivity {
    private File curFile;
    private AppAlertDialog removeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        curFile = (File) getIntent().getSerializableExtra("INTENT_FILE");
        ImageView imageView = findViewById(R.id.photo_iv);
        imageView.setImageBitmap(BitmapUtils.decodeBitmap(curFile.getAbsolutePath(), BaseApp.getScreenWidth(this), BaseApp.getScreenHeight(this)));

        // The dialog reports the pressed button in arg1; only the positive button deletes.
        Message yesMsg = Message.obtain(new Handler(msg -> {
            if (msg.arg1 == AlertDialog.BUTTON_POSITIVE && curFile.delete()) {
                FileNameUtil.removeFromMediaStore(PhotoActivity.this, curFile.getAbsolutePath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                GalleryActivity.shouldRefresh = true;
                finish();
            }
            return true;
        }));
        removeDialog = new AppAlertDialog(this, R.string.title_warning, R.string.str_message_delete,
                android.R.string.cancel, android.R.string.ok, yesMsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_remove) {
            removeDialog.setMessage(getString(R.string.str_confirm_to_remove, curFile.getName()));
            removeDialog.show();
        } else if (id == R.id.menu_share) {
            ShareHelper.share(this, id, curFile, "image/*");
        }
        return super.onOptionsItemSelected(item);
    }
}
