/*
 * Capture screen whose behavior lives in a MediaPreviewHelper: the same instance is stored as both
 * helper and baseHelper, each menu item id is handed to it, and after the base onStop it is told
 * that the activity stopped, a cast that needs helper to still be a MediaPreviewHelper.
 */
package com.velsavex.corevideo;

import android.view.MenuItem;

import com.velsavex.corevideo.base.BaseCaptureActivity;
import com.velsavex.corevideo.capture.MediaPreviewHelper;

public class AcapellaActivity extends BaseCaptureActivity {
    @Override
    protected void initHelper() {
        helper = new MediaPreviewHelper(this);
        baseHelper = helper;
    }

    @Override
    protected void initUI() {
        setContentView(R.layout.activity_acapella);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        helper.handleClick(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MediaPreviewHelper) helper).handleActivityStop();
    }
}
