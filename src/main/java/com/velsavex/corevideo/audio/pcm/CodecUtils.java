/*
 * Chooses and creates MediaCodec encoders and decoders, and reads the capabilities of a created
 * codec. On API 21 and above, a shared list of regular codecs picks a codec that fits the whole
 * format. Below that, the legacy codec list is scanned by MIME type, a codec not named OMX.google
 * is preferred, and the chosen name is cached per type. If no name is found or creation by name
 * throws, the create methods fall back to creation by type. setProfileLevel and getMaxBitrate
 * inspect a codec's capabilities so a caller can tune its encoding format.
 */
package com.velsavex.corevideo.audio.pcm;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.xcsz.module.base.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Codec工具类
 */
public class CodecUtils {

    /**
     * Maps a MIME type to the chosen codec name; it is filled only by the pre-21 scans, and a type
     * with no match is never stored, so that type is scanned again on each call.
     */
    private static final Map<String, String> encoderCache = new HashMap<>();
    private static final Map<String, String> decoderCache = new HashMap<>();
    /**
     * Built once on API 21 and above and null below it; the create methods read it only behind the
     * same version check.
     */
    private static
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    MediaCodecList codecList;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codecList =
                    new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static int getMaxBitrate(MediaCodec codec, String mimeType) {
        try {
            // Any exception along the capability chain is printed and turned into -1, which
            // VideoEncoder treats as no known limit.
            return codec.getCodecInfo().getCapabilitiesForType(mimeType).getVideoCapabilities()
                    .getBitrateRange().getUpper();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Gets the track index of specific types.
     *
     * @param isAudio        audio:true, video:false
     */
    public static int findTrackIndex(MediaExtractor mediaExtractor,
                                     boolean isAudio) {
        final String MIME_PREFIX = isAudio ? "audio" : "video";
        for (int trackIndex = 0; trackIndex < mediaExtractor.getTrackCount(); trackIndex++) {
            MediaFormat format = mediaExtractor.getTrackFormat(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Example: tracks video/avc then audio/mp4a-latm with isAudio true return 1; with no
            // match the result is -1.
            if (mime.startsWith(MIME_PREFIX + "/")) {
                return trackIndex;
            }
        }
        return -1;
    }

    public static MediaCodec createDecoder(MediaFormat format,
                                           String mimeType, StringBuilder log) throws IOException {
        MediaCodec decoder = null;
        try {
            String codecName = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A null result here skips creation by name and leads to the by-type fallback
                // below.
                codecName = codecList.findDecoderForFormat(format);
            } else {
                codecName = getDecoderCodecName(mimeType);
            }
            if (codecName != null) {
                decoder = MediaCodec.createByCodecName(codecName);
                if (log != null) {
                    log.append(" decoderByName:").append(codecName);
                }
                Logger.debug("CodecUtils", "decoderByName:" + codecName);
            }
        } catch (Exception e) {
            // Lookup or creation failures are logged and swallowed so the by-type fallback still
            // runs.
            e.printStackTrace();
            if (log != null) {
                log.append(e.getMessage());
            }
        }
        // With no named codec and a null mimeType, null is returned; an IOException from
        // createDecoderByType goes to the caller.
        if (decoder == null) {
            if (mimeType != null) {
                decoder = MediaCodec.createDecoderByType(mimeType);
                if (log != null) {
                    log.append(" decoderByType:").append(decoder.getName());
                }
                Logger.debug("CodecUtils", "decoderByType:" + decoder.getName());
            }
        }
        return decoder;
    }

    /**
     * Both name getters are static synchronized on this class, so a cache check, scan and store
     * happen as one step.
     */
    private synchronized static String getDecoderCodecName(String mimeType) {
        Logger.debug("CodecUtils", "getDecoderCodecName() mimeType:"
                + mimeType);
        String codecName = null;
        if (mimeType != null) {
            if (decoderCache.containsKey(mimeType)) {
                codecName = decoderCache.get(mimeType);
                Logger.debug("CodecUtils", "\t\t codecName:" + codecName);
            } else {
                codecName = findDecoderCodecName(mimeType);
            }
        }
        return codecName;
    }

    private static String findDecoderCodecName(String mimeType) {
        String googleCodecName = null;
        String codecName = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            String currentCodecName = codecInfo.getName();
            if (!isUsableDecoder(codecInfo, currentCodecName)) {
                continue;
            }

            String[] codecCapabilities = codecInfo.getSupportedTypes();
            for (String type : codecCapabilities) {
                if (type.equalsIgnoreCase(mimeType)) {
                    Logger.debug("CodecUtils", "\t\t codecName:" + currentCodecName);
                    Logger.debug("CodecUtils", "\t\t supportedType:"
                            + type);
                    // Later matches overwrite earlier ones, so the result is the last
                    // non-OMX.google match in list order, or else the last OMX.google one. For
                    // example, if codecs A, OMX.google.x and B all support the type, B wins.
                    if (currentCodecName.startsWith("OMX.google")) {
                        googleCodecName = currentCodecName;
                    } else {
                        codecName = currentCodecName;
                    }
                }

            }
        }
        if (codecName == null) {
            codecName = googleCodecName;
        }
        if (null != codecName) {
            Logger.debug("CodecUtils", "codecName:" + codecName);
            decoderCache.put(mimeType, codecName);
        }
        return codecName;
    }

    private static boolean isUsableDecoder(MediaCodecInfo codecInfo,
                                           String codecName) {
        // Encoders and .secure variants are rejected, as are the decoders named below, some of
        // them only on the listed API levels, devices and manufacturer.
        if (codecInfo.isEncoder() || codecName.endsWith(".secure")) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 21 && "CIPAACDecoder".equals(codecName)) {
            return false;
        }
        if ("CIPMP3Decoder".equals(codecName)) {
            return false;
        }
        if ("CIPVorbisDecoder".equals(codecName)) {
            return false;
        }
        if ("AACDecoder".equals(codecName)) {
            return false;
        }
        if ("MP3Decoder".equals(codecName)) {
            return false;
        }
        // Rejects this VP8 decoder only when all four conditions hold: API 19 or lower, one of the
        // listed device prefixes, that manufacturer and that exact name.
        if (Build.VERSION.SDK_INT <= 19
                && Build.DEVICE != null
                && (Build.DEVICE.startsWith("d2")
                || Build.DEVICE.startsWith("serrano"))
                && "samsung".equals(Build.MANUFACTURER)
                && "OMX.SEC.vp8.dec".equals(codecName)) {
            return false;
        }
        return true;
    }

    /**
     * 若编码器支持，则设置编码的level和profile
     *
     * @param profile profileIdc
     * @param level levelIdc
     * @return 是否支持并已设置
     */
    public static boolean setProfileLevel(MediaCodec codec,
                                          String mimeType, MediaFormat format, int profile, int level) {
        boolean supported = false;
        // Below API 23 nothing is checked or set and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                MediaCodecInfo.CodecProfileLevel[] profileLevels = codec
                        .getCodecInfo().getCapabilitiesForType(mimeType).profileLevels;
                if (profileLevels == null) {
                    return false;
                }
                for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                    // Both profile and level must match one listed pair exactly; a codec that
                    // lists High only at another level does not count.
                    if (profileLevel.profile == profile
                            && profileLevel.level == level) {
                        format.setInteger(MediaFormat.KEY_PROFILE, profile);
                        format.setInteger(MediaFormat.KEY_LEVEL, level);
                        supported = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // Errors from the capability query are printed and false is returned, since no
                // keys were set.
                e.printStackTrace();
            }
        }
        return supported;
    }

    public static MediaCodec createEncoder(MediaFormat format, String mimeType, StringBuilder log)
            throws IOException {
        MediaCodec encoder = null;
        try {
            Integer frameRate = null;
            // Example: a format with rate 30 has the value saved, replaced by null during
            // findEncoderForFormat, then set back to 30 before the codec is created.
            if (Build.VERSION.SDK_INT == 21) {
                // 查找编码器前清空帧率，查找后再恢复
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                }
                format.setString(MediaFormat.KEY_FRAME_RATE, null);
            }
            String codecName = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                codecName = codecList.findEncoderForFormat(format);
            } else {
                codecName = getEncoderCodecName(mimeType);
            }
            if (Build.VERSION.SDK_INT == 21) {
                if (frameRate != null) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                }
            }
            if (codecName != null) {
                encoder = MediaCodec.createByCodecName(codecName);
                if (log != null) {
                    log.append(" encoderByName:").append(codecName);
                }
                Logger.debug("CodecUtils", "encoderByName:" + codecName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (log != null) {
                log.append(e.getMessage());
            }
        }
        // Reached when lookup gave no name or creation by name threw; an IOException here goes to
        // the caller.
        if (encoder == null) {
            encoder = MediaCodec.createEncoderByType(mimeType);
            if (log != null) {
                log.append(" encoderByType:").append(encoder.getName());
            }
            Logger.debug("CodecUtils", "encoderByType:" + encoder.getName());
        }
        return encoder;
    }

    /**
     * Shares the class lock with getDecoderCodecName and reads encoderCache the same way.
     */
    private synchronized static String getEncoderCodecName(String mimeType) {
        Logger.debug("CodecUtils", "getEncoderCodecName() mimeType:"
                + mimeType);
        String codecName = null;
        if (mimeType != null) {
            if (encoderCache.containsKey(mimeType)) {
                codecName = encoderCache.get(mimeType);
                Logger.debug("CodecUtils", "\t\t codecName:" + codecName);
            } else {
                codecName = findEncoderCodecName(mimeType);
            }
        }
        return codecName;
    }

    private static boolean isUsableEncoder(MediaCodecInfo codecInfo,
                                           String codecName) {
        // Only non-secure encoders pass; unlike the decoder filter, there is no list of rejected
        // names.
        if (!codecInfo.isEncoder() || codecName.endsWith(".secure")) {
            return false;
        }
        return true;
    }

    private static String findEncoderCodecName(String mimeType) {
        String codecName = null;
        String googleCodecName = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            String currentCodecName = codecInfo.getName();
            if (!isUsableEncoder(codecInfo, currentCodecName)) {
                continue;
            }

            String[] codecCapabilities = codecInfo.getSupportedTypes();
            for (String type : codecCapabilities) {
                if (type.equalsIgnoreCase(mimeType)) {
                    Logger.debug("CodecUtils", "\t\t codecName:" + currentCodecName);
                    Logger.debug("CodecUtils", "\t\t supportedType:"
                            + type);
                    // Same preference as the decoder scan: the last non-OMX.google match wins, or
                    // else the last OMX.google one.
                    if (currentCodecName.startsWith("OMX.google")) {
                        googleCodecName = currentCodecName;
                    } else {
                        codecName = currentCodecName;
                    }
                }

            }
        }
        if (codecName == null) {
            codecName = googleCodecName;
        }
        if (null != codecName) {
            Logger.debug("CodecUtils", "codecName:" + codecName);
            // Only a found name is cached; later calls for this type return it without rescanning.
            encoderCache.put(mimeType, codecName);
        }
        return codecName;
    }
}
