/*
 * Sets up the process-wide helpers once, when the application starts and before any activity runs.
 */
package com.velsavex.corevideo;

import android.app.Application;

import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.storage.VideoHelper;
import com.xcsz.module.base.AppPrefs;

public class CoreVideoApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Everything reading VideoHelper.getCachedInstance(), AppPrefs or FileNameUtil relies on this.
        VideoHelper.getInstance(this);
        // Each init receives the Application context, which lives as long as the process.
        AppPrefs.init(this);
        FileNameUtil.init(this);
    }
}
