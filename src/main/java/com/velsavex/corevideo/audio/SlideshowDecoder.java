/*
 * Renders a photo slideshow by walking a fixed number of frame slots per photo, telling the render
 * listener which slot is current and then rendering each kept slot at a timestamp taken from its
 * overall index. The photo count and the seconds per photo come from the recorder, which must be a
 * MultiTrackRecorder or the casts throw.
 */
package com.velsavex.corevideo.audio;

import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.recorder.MultiTrackRecorder;
import com.velsavex.corevideo.recorder.RenderListener;
import com.xcsz.module.base.log.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 处理多张图片合成视频功能
 *
 */
public class SlideshowDecoder extends PhotoDecoder {

    public SlideshowDecoder(BaseMuxerRecorder config, CountDownLatch initEncoderLatch,
                     VideoEncoder textureMovieEncoder,
                     RenderListener renderListener, AtomicBoolean cancelled) {
        super(config, initEncoderLatch, textureMovieEncoder, renderListener,
                cancelled);
        log.append("SlideshowDecoder");
    }

    @Override
    protected void decodeFrames() throws InterruptedException {
        Logger.debug("SlideshowDecoder", "decode()");
        int cycles = ((MultiTrackRecorder) config).getPhotoCount();
        float videoDuration = ((MultiTrackRecorder) config).getInterval();
        //计算一共需要多少帧数
        int targetFrames = (int) (cycles * videoDuration * 30);
        //当前帧在单个周期内的位置
        int insertPos = 0;
        // targetFrames indices run (cycles 2, duration 2 s gives 120). insertPos wraps after
        // reaching duration*30 - 1, so each cycle spans duration*30 positions.
        for (int frameIndex = 0; frameIndex < targetFrames; frameIndex++) {
            // Checked for every index, skipped or not, so an interrupt ends decoding promptly.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            //每个周期播放 videoDuration * 30 帧后重新开始
            if (videoDuration > 1) {
                //跳过周期中段（1/4 到 3/4 之间，中点除外）的帧
                double timeRate = insertPos * 1.0f / (videoDuration * 30);
                // Example: with duration 2 a cycle has 60 slots; slots 15 to 45 give rates 0.25 to
                // 0.75, so all but slot 30 are dropped and 30 of the 60 slots render.
                if (timeRate != 0.5 && timeRate >= 0.25 && timeRate <= 0.75) {
                    if (insertPos == videoDuration * 30 - 1) {
                        insertPos = 0;
                    } else {
                        insertPos++;
                    }
                    continue;
                }
            }
            listener.onFrameAvailable(null, insertPos);
            // Using frameIndex rather than a count of rendered frames means dropped slots leave
            // gaps in the timestamps instead of shortening the video.
            renderFrame(33333336L * frameIndex);
            if (insertPos == videoDuration * 30 - 1) {
                insertPos = 0;
                continue;
            }
            insertPos++;
        }
        log.append(" done()");
    }

}
