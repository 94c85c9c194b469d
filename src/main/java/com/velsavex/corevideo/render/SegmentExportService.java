/*
 * doProcess swaps outputPath, audioPath and keyFrameInterval around each call to the ExportService
 * pipeline and restores the paths at the end. createRecorder reads keyFrameInterval, so it must be
 * set before each pass. reverseFrames reads the first file's video samples with MediaExtractor and
 * writes them through a BaseMuxerRecorder in reverse. Without music, the reversed file is the
 * output itself and there is no second pass.
 */
package com.velsavex.corevideo.render;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.audio.pcm.CodecUtils;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.recorder.BaseMuxerRecorder;
import com.velsavex.corevideo.storage.AudioUtils;
import com.velsavex.corevideo.storage.MediaUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the clips played backwards: the ExportService pipeline writes them with every frame a key
 * frame to .tempVideo1.mp4, whose frames are copied in reverse order to .tempVideo2.mp4; with music
 * the pipeline then writes that file and the music to the output path.
 */
public class SegmentExportService extends ExportService {
    private File firstTempFile;
    /**
     * Replaced by the output file in doProcess when there is no music, so the reversal writes the
     * final file directly.
     */
    private File secondTempFile;
    /**
     * Read by createRecorder; doProcess sets it before each pipeline pass.
     */
    private int keyFrameInterval;

    private void deleteTempFiles() {
        if (firstTempFile.exists())
            firstTempFile.delete();

        if (secondTempFile.exists())
            secondTempFile.delete();
    }


    @Override
    protected void initParams(Intent intent) throws Exception {
        super.initParams(intent);

        firstTempFile = FileNameUtil.getFile(".tempVideo1.mp4");
        secondTempFile = FileNameUtil.getFile(".tempVideo2.mp4");

        // Runs before doProcess can point secondTempFile at the output, so only the two temp files
        // are removed.
        deleteTempFiles();
    }


    @Override
    protected void doProcess() throws Exception {

        if (audioPath == null) {
            secondTempFile = new File(outputPath);
        }

        String outPath = outputPath;
        String musicPath = audioPath;
        try {
            // Only a key frame can be copied on its own, so the first pass makes every frame one.
            outputPath = firstTempFile.getAbsolutePath();
            // reverseFrames copies only the video track, so music written in the first pass would
            // be lost; it is added in the second pass instead.
            audioPath = null;
            keyFrameInterval = 0;
            super.doProcess();
            reverseFrames(firstTempFile, secondTempFile);
            if (musicPath != null) {
                outputPath = outPath;
                audioPath = musicPath;
                keyFrameInterval = 1;
                // The second pass's only clip is the reversed file. videoModels is not restored
                // afterwards, and totalDuration keeps the sum computed in initParams.
                videoModels = new VideoClip[]{MediaUtils.getVideoClip(this, secondTempFile.getAbsolutePath(), logBuilder)};
                super.doProcess();
            }
        } finally {
            outputPath = outPath;
            // Restored on every path, so callers see the original paths even after a failed pass.
            audioPath = musicPath;
        }
    }

    @Override
    protected BaseMuxerRecorder createRecorder() {
        BaseMuxerRecorder recorder = super.createRecorder();
        recorder.setKeyFrameInterval(keyFrameInterval);
        return recorder;
    }

    /**
     * Output times of frames at the given times when they are played in reverse order: the last
     * frame comes first at 0, and the frame at times[i] comes at times[last] - times[i].
     */
    protected long[] getReversedTimes(long[] times) {
        // For times 0, 33, 66, 100 the result is 0, 34, 67, 100, so the gaps between frames are
        // kept in reverse order. An empty array gives an empty result because the loop body never
        // runs.
        long[] reversed = new long[times.length];
        for (int i = 0; i < times.length; i++) {
            reversed[i] = times[times.length - 1] - times[times.length - 1 - i];
        }
        return reversed;
    }

    private void reverseFrames(File in, File out) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        BaseMuxerRecorder muxer = new BaseMuxerRecorder();
        try {
            extractor.setDataSource(in.getAbsolutePath());
            int trackIndex = CodecUtils.findTrackIndex(extractor, false);
            if (trackIndex < 0) {
                throw new RuntimeException("Video track not found");
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            List<Long> sampleTimes = new ArrayList<>();
            // getSampleTime returns -1 once the track is exhausted, which ends the walk.
            while (extractor.getSampleTime() >= 0) {
                sampleTimes.add(extractor.getSampleTime());
                extractor.advance();
            }
            long[] times = new long[sampleTimes.size()];
            for (int i = 0; i < times.length; i++) {
                times[i] = sampleTimes.get(i);
            }
            long[] reversedTimes = getReversedTimes(times);

            muxer.setOutputPath(out.getAbsolutePath());
            muxer.prepare();
            // The output has no audio track.
            muxer.setAudioEncoderReady(true);
            int muxerTrackIndex = muxer.addTrack(true, format);
            // The buffer takes the track's largest sample size, so each frame fits in one read.
            ByteBuffer buffer = ByteBuffer.allocateDirect(AudioUtils.getMaxInputSize(format));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < times.length; i++) {
                // Checked before each frame so that cancelling the thread stops the copy between
                // frames.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // Seeking to the closest sync sample lands exactly on the requested frame because
                // the first pass made every frame a key frame.
                extractor.seekTo(times[times.length - 1 - i], MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                buffer.clear();
                info.size = extractor.readSampleData(buffer, 0);
                info.offset = 0;
                info.presentationTimeUs = reversedTimes[i];
                // Every written sample is marked as a key frame, matching how the first pass
                // encoded it.
                info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                muxer.writeSampleData(muxerTrackIndex, buffer, info);
            }
        } finally {
            // The muxer and extractor are let go on every path, including an interrupt.
            muxer.stop();
            extractor.release();
        }
    }


    protected Class getActivityClass(int tag) {
        throw new AbstractMethodError();
    }
}
