/*
 * Plays the video file passed in the INTENT_FILE extra through a VideoView with a media
 * controller, reloading and starting the file on every resume. Toolbar menu items lead to removal,
 * video info and sharing. Removal shows a confirm dialog; its positive button message deletes the
 * file, drops its media store entry, flags the gallery for refresh and closes the screen. A banner
 * ad is created at the end of onCreate and destroyed in onDestroy.
 */
package com.velsavex.corevideo;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ads.module.banner.view.BannerAd;
import com.velsavex.corephoto.GalleryActivity;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corephoto.view.AppAlertDialog;
import com.velsavex.corevideo.storage.VideoHelper;
import com.xcsz.module.base.ui.BusyLayerHelper;
import com.xcsz.module.share.ShareHelper;

import java.io.File;

/**
 * Plays a local video file and offers share, info and remove actions.
 */
public class VideoPlayerActivity extends AppCompatActivity implements BusyLayerHelper {
    /**
     * Plays curFile; its path is set again on each resume.
     */
    private VideoView vv;
    /**
     * Read once from the intent in onCreate; a null value makes onResume close the activity.
     */
    private File curFile;
    private BannerAd myBannerAd;
    private AppAlertDialog removeDialog;
    /**
     * Log text handed to VideoHelper.showVideoInfo together with the file.
     */
    private StringBuilder logInfo;

    /**
     * Only shows the confirmation; the deletion runs in the handler of the message built in
     * onCreate when the positive button is pressed.
     */
    private void removeFile() {
        removeDialog.setMessage(getString(R.string.str_confirm_to_remove, curFile.getName()));
        removeDialog.show();
    }

    /**
     * The busy layer hooks do nothing in this activity.
     */
    @Override
    public void showBusyLayer() {
    }
    @Override
    public void hideBusyLayer() {
    }

    protected void initAdv() {
        myBannerAd = new BannerAd(this, findViewById(R.id.adv_ll));
    }
    /**
     * Forwards the clicked view id to ShareHelper, which picks the share target from it; nothing
     * happens without a file.
     */
    public void onBtnClick(View view) {
        int id = view.getId();

        if (curFile != null) {
            ShareHelper.share(this, id, curFile, "video/*");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        logInfo = new StringBuilder();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle b = getIntent().getExtras();
        curFile = (File) b.getSerializable("INTENT_FILE");

        vv = findViewById(R.id.local_vv);
        MediaController mediaController = new MediaController(this) {

        };
        mediaController.setMediaPlayer(vv);
        vv.setMediaController(mediaController);

        // The dialog's button choice arrives in arg1; only BUTTON_POSITIVE acts, and every other
        // value ends at a break.
        Message yesMsg = Message.obtain(new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.arg1) {
                    case AlertDialog.BUTTON_POSITIVE:
                        if (curFile != null) {
                            // The path is kept so the media store entry can be removed by path
                            // after the file is gone; if delete returns false, nothing further
                            // happens and the activity stays open.
                            String fileNamePath = curFile.getAbsolutePath();
                            //remove video file
                            if (curFile.delete()) {
                                showBusyLayer();

                                //remove video entry from the media store
                                FileNameUtil.removeFromMediaStore(VideoPlayerActivity.this, fileNamePath, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

                                // Tells the gallery to reload its list, since a file it showed no
                                // longer exists.
                                GalleryActivity.shouldRefresh = true;

                                finish();
                            }
                        }
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        break;
                }
            }
        });

        //remove
        removeDialog = new AppAlertDialog(this, com.velsavex.corephoto.R.string.title_warning,
                com.velsavex.corephoto.R.string.str_message_delete, android.R.string.cancel, android.R.string.ok,
                yesMsg);

        initAdv();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_video_player, menu);
        return true;
    }
    /**
     * Reloads the file path and starts playback on every resume, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();

        hideBusyLayer();

        if (curFile != null) {
            vv.setVideoPath(curFile.getAbsolutePath());
            vv.start();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The banner exists only after initAdv ran, so the check covers a destroy before that
        // point.
        if (myBannerAd != null) {
            myBannerAd.destroy();
        }

        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish();
        } else if (id == R.id.menu_remove) {
            if (curFile != null) {
                removeFile();
            }
        } else if (id == R.id.menu_rename) {
            if (curFile != null) {
            }
        } else if (id == R.id.btn_info) {
            VideoHelper.showVideoInfo(this, curFile, logInfo);
        } else {
            // Any other menu id is passed to ShareHelper as the share target choice.
            ShareHelper.share(this, id, curFile, "video/*");
        }

        // The superclass result is returned for every branch, handled ones included.
        return super.onOptionsItemSelected(item);
    }
}
