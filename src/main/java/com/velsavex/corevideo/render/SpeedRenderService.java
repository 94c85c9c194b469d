package com.velsavex.corevideo.render;

import android.content.Intent;

import com.velsavex.corevideo.recorder.BaseMuxerRecorder;

/**
 * Writes the clips at the speed extra, which defaults to 1.5: the ExportService pipeline runs with
 * the frame times scaled by the speed.
 */
public class SpeedRenderService extends ExportService {
    private float speed;

    protected Class getActivityClass(int processAction) {
        throw new AbstractMethodError();
    }

    @Override
    protected void initParams(Intent intent) throws Exception {
        super.initParams(intent);
        speed = intent.getFloatExtra("INTENT_VIDEO_SPEED",1.5f);

    }

    @Override
    protected BaseMuxerRecorder createRecorder() {
        BaseMuxerRecorder recorder = super.createRecorder();
        recorder.setVideoSpeed(speed);
        return recorder;
    }
}
