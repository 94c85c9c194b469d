/*
 * Static helpers over Android's media APIs and FFmpeg. getVideoClip reads metadata with
 * MediaMetadataRetriever, and loadVideoClip, isValid and isValidVideo are built on it. isValid and
 * isValidVideo fall back to an FFmpeg grabber only when the retriever cannot read the file.
 * collectAudioInfos turns part trim windows from ms into µs, and concatVideos remuxes MP4 segments
 * through MediaExtractor and MediaMuxer. Each method opens and releases its own readers, and no
 * state is kept between calls apart from the log tag.
 */
package com.velsavex.corevideo.storage;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corevideo.audio.pcm.CodecUtils;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.model.AudioInfo;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.model.VideoPart;
import com.xcsz.module.base.log.Logger;

import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read media files: clip info, validity checks, audio sources of collage
 * parts, and joining recorded MP4 segments.
 */
public class MediaUtils {
    /**
     * Tag passed to Logger.log by isVideoValid and concatVideos.
     */
    private static final String TAG = "MediaUtils";

    /**
     * Reads size, rotation, length and audio presence. The trim window is the whole clip. Returns
     * null when the file cannot be read as a video.
     */
    public static VideoClip getVideoClip(Context context, String path, StringBuilder log) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The path goes in as a file Uri, so it must be a local file path, not a content Uri.
            retriever.setDataSource(context, Uri.fromFile(new File(path)));
            VideoClip clip = new VideoClip();
            clip.path = path;
            // A missing key makes parseInt(null) throw NumberFormatException, which the catch
            // below turns into a null result.
            clip.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            clip.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            clip.durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Rotation is optional metadata, so a missing value counts as 0 rather than failing
            // the read.
            clip.rotation = rotation == null ? 0 : Integer.parseInt(rotation);
            clip.hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            clip.startMs = 0;
            clip.endMs = clip.durationMs;
            // A clip with zero size or length is still returned, only flagged; isValidVideo reads
            // this flag, while isValid accepts any non-null clip.
            clip.isVerified = clip.width > 0 && clip.height > 0 && clip.durationMs > 0;
            return clip;
        } catch (Exception e) {
            e.printStackTrace();
            log.append(" getVideoClip:").append(path).append(" ").append(e.getMessage());
            return null;
        } finally {
            try {
                // Runs on both the success and the failure path, so the retriever is freed even
                // when parsing throws.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getVideoClip for an editor overlay, which keeps no log; previewMode does not change what is
     * read.
     */
    public static VideoClip loadVideoClip(Context context, String path, boolean previewMode) {
        // A fresh builder is passed, so anything getVideoClip appends is dropped.
        return getVideoClip(context, path, new StringBuilder());
    }

    /**
     * A clip is valid when its file has a video track.
     */
    public static boolean isVideoValid(VideoClip clip) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(clip.path);
            // The extractor is released in finally whether the check succeeds, fails or throws.
            return CodecUtils.findTrackIndex(extractor, false) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "isVideoValid " + clip.path + " " + e.getMessage());
            return false;
        } finally {
            extractor.release();
        }
    }

    /**
     * The media file can be read.
     */
    public static boolean isValid(Context context, String path, StringBuilder log) {
        // Short-circuit: FFmpeg is tried only when the retriever threw or returned null; an
        // unverified clip with zero length still passes here.
        return getVideoClip(context, path, log) != null || canGrabVideo(path, log);
    }

    /**
     * The file holds a video track with a positive length. When the platform retriever cannot read
     * the file at all, FFmpeg decides.
     */
    public static boolean isValidVideo(Context context, String path, StringBuilder log) {
        VideoClip clip = getVideoClip(context, path, log);
        if (clip != null) {
            return clip.isVerified;
        }
        // Reached only when getVideoClip returned null, so a readable clip with zero size or
        // length is rejected without trying FFmpeg.
        return canGrabVideo(path, log);
    }

    private static boolean canGrabVideo(String path, StringBuilder log) {
        // try-with-resources closes the grabber on every path, including after start fails.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            // getLengthInTime is in µs; any positive length together with a video stream is
            // enough.
            return grabber.hasVideo() && grabber.getLengthInTime() > 0;
        } catch (IOException e) {
            e.printStackTrace();
            log.append(" grab:").append(path).append(" ").append(e.getMessage());
            return false;
        }
    }

    /**
     * Sum of the trimmed clip lengths in ms. offsetsOut[i] receives the start of clip i in the
     * joined timeline.
     */
    public static int getTotalDuration(VideoClip[] clips, int[] offsetsOut) {
        // offsetsOut must hold at least clips.length entries. Example: trims 0–2000 and 500–1500
        // give offsets [0, 2000] and a total of 3000.
        int total = 0;
        for (int i = 0; i < clips.length; i++) {
            offsetsOut[i] = total;
            total += clips[i].endMs - clips[i].startMs;
        }
        return total;
    }

    /**
     * One audio source per part, in list order: its trim window in µs, volume and loop flag. Photo
     * parts give a source without audio of the same length.
     */
    public static List<AudioInfo> collectAudioInfos(List<VideoPart> parts, StringBuilder log) {
        List<AudioInfo> infos = new ArrayList<>();
        for (VideoPart part : parts) {
            AudioInfo info;
            if (part.isVideo()) {
                info = AudioUtils.readAudioInfo(part.getPath(), log);
            } else {
                info = new AudioInfo();
                info.path = part.getPath();
            }
            // The long literal keeps the multiplication in long arithmetic; 1500 ms becomes
            // 1,500,000 µs.
            info.startTime = part.getStartTime() * 1000L;
            info.endTime = part.getEndTime() * 1000L;
            info.volume = part.getVolume();
            info.isRepeat = part.isLoopable();
            infos.add(info);
        }
        return infos;
    }

    /**
     * Joins MP4 segments in order into outPath, copying samples without re-encoding. The tracks of
     * the first segment define the output; each later segment is shifted by the lengths before it.
     */
    public static void concatVideos(List<String> inputs, String outPath) throws IOException {
        // inputs must hold at least one path, since the output tracks are taken from
        // inputs.get(0).
        MediaMuxer muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int videoTrack = -1;
        int audioTrack = -1;
        // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE among the kept tracks, so
        // every sample fits the one shared buffer.
        int bufferSize = 1024 * 1024;
        MediaExtractor first = new MediaExtractor();
        try {
            first.setDataSource(inputs.get(0));
            for (int t = 0; t < first.getTrackCount(); t++) {
                MediaFormat format = first.getTrackFormat(t);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first video and the first audio track of the first segment become
                // output tracks; other tracks are skipped by the continue.
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = muxer.addTrack(format);
                } else if (mime.startsWith("audio/") && audioTrack < 0) {
                    audioTrack = muxer.addTrack(format);
                } else {
                    continue;
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
        } finally {
            first.release();
        }
        // All tracks must be added before start; the muxer accepts no new tracks afterwards.
        muxer.start();

        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long offsetUs = 0;
        try {
            for (String input : inputs) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(input);
                    // Maps each track of this segment to an output track by mime type; -1 means
                    // the track is not selected and its samples are not written.
                    int[] trackMap = new int[extractor.getTrackCount()];
                    long lengthUs = 0;
                    for (int t = 0; t < trackMap.length; t++) {
                        MediaFormat format = extractor.getTrackFormat(t);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        trackMap[t] = mime.startsWith("video/") ? videoTrack
                                : mime.startsWith("audio/") ? audioTrack : -1;
                        if (trackMap[t] >= 0) {
                            extractor.selectTrack(t);
                            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                                // The segment length is the longest declared track duration,
                                // raised below by any later sample time seen.
                                lengthUs = Math.max(lengthUs, format.getLong(MediaFormat.KEY_DURATION));
                            }
                        }
                    }
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        int dst = trackMap[extractor.getSampleTrackIndex()];
                        long timeUs = extractor.getSampleTime();
                        // If a segment declares no duration, its last sample time still moves the
                        // next segment past it.
                        lengthUs = Math.max(lengthUs, timeUs);
                        if (dst >= 0) {
                            // Only the sync flag is carried across, translated into the codec's
                            // key-frame flag that the muxer expects.
                            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            // Example: if the first segment is 3 s long, a sample at 0 in the
                            // second segment is written at 3,000,000 µs.
                            info.set(0, size, offsetUs + timeUs, flags);
                            muxer.writeSampleData(dst, buffer, info);
                        }
                        extractor.advance();
                    }
                    // Offsets accumulate over segments, so each one starts where the previous ones
                    // together end.
                    offsetUs += lengthUs;
                } finally {
                    extractor.release();
                }
            }
            muxer.stop();
        } finally {
            // The muxer is released even if a read or write throws; stop runs only when every
            // segment was copied.
            muxer.release();
        }
        Logger.log(TAG, "concatVideos " + inputs.size() + " -> " + outPath);
    }

    /**
     * Keeps list order; an overlay that is also a TimedOverlayClip appears in both this list and
     * getTextOverlays.
     */
    public static List<TimedOverlayItem> getStickerOverlays(List<BaseOverlay> overlays) {
        List<TimedOverlayItem> stickers = new ArrayList<>();
        for (BaseOverlay overlay : overlays) {
            if (overlay instanceof TimedOverlayItem) {
                stickers.add((TimedOverlayItem) overlay);
            }
        }
        return stickers;
    }

    /**
     * Same filter as getStickerOverlays, by TimedOverlayClip instead.
     */
    public static List<TimedOverlayClip> getTextOverlays(List<BaseOverlay> overlays) {
        List<TimedOverlayClip> texts = new ArrayList<>();
        for (BaseOverlay overlay : overlays) {
            if (overlay instanceof TimedOverlayClip) {
                texts.add((TimedOverlayClip) overlay);
            }
        }
        return texts;
    }
}
