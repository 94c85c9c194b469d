package com.velsavex.corevideo.render;

import android.content.Intent;

/**
 * Reads the speed extra, which defaults to 1.5, and only reports process status.
 */
public class SpeedRenderService extends ExportService {

    protected Class getActivityClass(int processAction) {
        throw new AbstractMethodError();
    }

    @Override
    protected void initParams2(Intent intent) throws Exception {
        super.initParams2(intent);
        float speed = intent.getFloatExtra("INTENT_VIDEO_SPEED",1.5f);

    }

    @Override
    protected void doProcess() throws Exception {
        sendProcessStatus2();
    }
}
