/*
 * doProcess shrinks videoWidth and videoHeight for the chosen quality and stores the bitrate
 * before running the ExportService pipeline. createRecorder, called inside that pipeline, then
 * reads the new bitrate while the recorder gets the new size. The real output path is swapped for
 * the temp file during the run and restored afterwards in any case.
 */
package com.velsavex.corevideo.render;

import android.content.Intent;

import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Export service that picks the output size and bitrate from the quality extra, which defaults to
 * 3, writes the clips at them to .tempVideo1.mp4 and then moves that file to the output path.
 */
public class QualityExportService extends ExportService {
    private int quality;
    /**
     * Deleted in initParams so that a file left from an earlier run is gone before writing starts.
     */
    private File tempFile;
    private int bitrate;

    private void deleteTempFile() {
        if (tempFile.exists())
            tempFile.delete();
    }


    @Override
    protected void initParams(Intent intent) throws Exception {
        super.initParams(intent);
        quality = intent.getIntExtra("INTENT_VIDEO_QUALITY", 3);

        tempFile = FileNameUtil.getFile(".tempVideo1.mp4");
        deleteTempFile();
    }


    @Override
    protected void doProcess() throws Exception {
        int resultWidth;
        int resultHeight;
        int bitrate;

        // For 1080x1920: quality 2 keeps 1080x1920 at 1080*1920*5 = 10,368,000; the default gives
        // 720x1280 at 720*1280*30 = 27,648,000; quality 3 gives 540x960 at 270*480*10 = 1,296,000.
        // Integer division rounds down, so 1081*2/3 is 720.
        switch (quality) {
            case 2:
                resultWidth = videoWidth;
                resultHeight = videoHeight;
                bitrate = videoWidth * videoHeight * 5;
                break;

            default:
                resultWidth = videoWidth * 2 / 3;
                resultHeight = videoHeight * 2 / 3;
                bitrate = resultWidth * resultHeight * 30;
                break;
            // Java matches case 3 by its label, so placing it after default does not change which
            // branch runs.
            case 3:
                resultWidth = videoWidth / 2;
                resultHeight = videoHeight / 2;
                bitrate = resultWidth / 2 * (resultHeight  / 2) * 10;

                break;

        }
        Logger.d("BaseService", "resultWidth:" + resultWidth + " resultHeight:" + resultHeight
                + " bitrate:" + bitrate);

        // The reduced size stays in these fields for the rest of this service's work.
        videoWidth = resultWidth;
        videoHeight = resultHeight;
        this.bitrate = bitrate;
        String outPath = outputPath;
        outputPath = tempFile.getAbsolutePath();
        try {
            super.doProcess();
        } finally {
            // Restored even when the pipeline throws; in that case the copy below is skipped
            // because the exception propagates.
            outputPath = outPath;
        }
        // The cache folder may lie on another volume than the output, so the file is copied.
        try (InputStream in = new FileInputStream(tempFile);
             OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        // Deleted only after a complete copy; if the copy throws, the temp file stays until the
        // next initParams removes it.
        tempFile.delete();
    }

    @Override
    protected BaseMuxerRecorder createRecorder() {
        BaseMuxerRecorder recorder = super.createRecorder();
        recorder.setBitRate(bitrate);
        return recorder;
    }


    protected Class getActivityClass(int tag) {
        throw new AbstractMethodError();
    }
}
