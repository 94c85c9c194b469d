package com.velsavex.videolib.service.media;

import com.velsavex.corevideo.audio.AudioProcess;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.render.ExportService;
import com.velsavex.corevideo.storage.AudioUtils;
import com.velsavex.videolib.VideoGenerator;

import java.util.concurrent.CountDownLatch;

/**
 * Export service of Video2AudioActivity (id 102): the ExportService settings run AudioProcess
 * alone, so the output holds the clips' sound (with the chosen music) and no video track.
 */
public class MediaAudioService extends ExportService {

    @Override
    protected Class<?> getActivityClass(int id) {
        // 101 is the screen the service's notifications open; any other id gives null.
        if (id == 101) {
            return VideoGenerator.class;
        }
        return null;
    }

    @Override
    protected BaseMuxerRecorder createRecorder() {
        return new BaseMuxerRecorder() {
            @Override
            public void prepare() throws Exception {
                super.prepare();
                CountDownLatch countDownLatch = new CountDownLatch(1);
                AudioProcess audioTask = new AudioProcess(this, countDownLatch, executor);
                executor.execute(audioTask);
                // The video side is ready without a track, so the muxer starts with the sound
                // alone.
                addTrack(true, null);
                countDownLatch.await();
                if (!audioTask.isSuccessful()) {
                    throw new Exception("Audio process failed.");
                }
            }
        };
    }

    /**
     * The written output holds a sound track.
     */
    @Override
    protected boolean isOutputValid() {
        return AudioUtils.readAudioInfo(outputPath, logBuilder).hasAudio;
    }
}
