package com.velsavex.corevideo.render;

import android.content.Intent;

import com.velsavex.corephoto.support.FileNameUtil;

import java.io.File;

public class SegmentExportService extends ExportService {
    private File firstTempFile;
    private File secondTempFile;

    private void ensureNotificationChannel() {
        if (firstTempFile.exists())
            firstTempFile.delete();

        if (secondTempFile.exists())
            secondTempFile.delete();
    }


    @Override
    protected void initParams2(Intent intent) throws Exception {
        super.initParams2(intent);

        // Any existing files at both paths are deleted before processing.
        firstTempFile = FileNameUtil.getFile(".tempVideo1.mp4");
        secondTempFile = FileNameUtil.getFile(".tempVideo2.mp4");

        ensureNotificationChannel();
    }


    @Override
    protected void doProcess() throws Exception {

        // When there is no audio track, the second temp file slot points at the output path
        // instead.
        if (audioPath == null) {
            secondTempFile = new File(outputPath);
        }


    }


    protected Class getActivityClass(int tag) {
        throw new AbstractMethodError();
    }
}
