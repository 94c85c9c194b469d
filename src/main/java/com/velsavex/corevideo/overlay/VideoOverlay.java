/*
 * Represents one timeline media item as a plain picture overlay. Changing the path to a new
 * non-null value flags a reload. On the next load, a video gets a cache thumbnail, its length and
 * audio flag, a trim covering the whole clip, and reset pan and zoom before the thumbnail is
 * shown, while a non-video just gets a zero trim. getRelativeRect gives the displayed area as
 * fractions of the image, without any content offset.
 */
package com.velsavex.corevideo.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;

import com.velsavex.corephoto.render.overlay.picture.PictureOverlay;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.storage.MediaUtils;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Picture overlay for one media item. For a video it shows a thumbnail and tracks the trim range,
 * video length and audio.
 */
public class VideoOverlay extends PictureOverlay implements MediaItem {
    /**
     * Times in ms. All start at 0, so getDuration is 0 until load or the trim setters run.
     */
    private int trimStart, trimEnd, videoLength;
    private boolean enabled;
    private boolean video;
    private int index;
    private float volume;
    private String path;
    private String thumbnailPath;
    /**
     * Raised by setPath and cleared by load only in the video branch, after the thumbnail and
     * metadata are read.
     */
    private boolean videoChanged;
    private Context context;
    /**
     * Taken from the loaded clip's metadata; it remains false for a non-video.
     */
    private boolean audioPresent;

    public VideoOverlay(Context context, String name, int type, int index) {
        super(context, 0, name, type);
        this.index = index;
        // Volume defaults to full.
        volume = 1f;
        this.context = context;
        enabled = true;
        resizable = true;
    }

    private String createThumbnail(String path, int index) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        // The cache file name uses only the index, so two overlays with the same index overwrite
        // one file; index 5 writes ".5.jpg".
        File file = new File(context.getCacheDir(), "." + index + ".jpg");
        try {
            FileNameUtil.getInstance().saveBitmap(bitmap, file.getAbsolutePath(), false);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a failed save an empty path is returned, and load hands it to setImagePath.
        return "";
    }

    @Override
    public void load(int viewPortWidth, int viewPortHeight) {
        Logger.log("OpenGLOverlay", "load() threadId:" + Thread.currentThread().getId());
        Logger.log("OpenGLOverlay", "isVideo:" + video + " isVideoChanged:" + videoChanged + " index:" + index);
        // Nothing is reloaded unless the path changed, so repeated loads keep the current
        // thumbnail and trim.
        if (videoChanged) {
            if (video) {
                thumbnailPath = createThumbnail(path, index);
                VideoClip videoClip = MediaUtils.loadVideoClip(context,
                        path, previewMode);
                videoLength = videoClip.durationMs;
                // A new video resets the trim to the whole clip. For example, 10000 ms gives
                // 0..10000 and a duration of 10000.
                setTrimEnd(videoLength);
                // The end is set first, then the start is reset to 0, giving the full range.
                setTrimStart(0);
                audioPresent = videoClip.hasAudio;
                setImagePath(thumbnailPath);
                videoChanged = false;

                // Pan and zoom return to centre and scale 1 for the new thumbnail.
                setTranslationX(0.0f);
                setTranslationY(0.0f);
                setZoom(1f);
            } else {
                trimStart = 0;
                trimEnd = 0;
            }
        }

        // Called last so the base class picks up the new thumbnail path.
        super.load(viewPortWidth, viewPortHeight);
    }

    @Override
    public int getTrimStart() {
        return trimStart;
    }

    @Override
    public void setTrimStart(int trimStart) {
        this.trimStart = trimStart;
    }

    @Override
    public void setSurfaceView(GLSurfaceView glSurfaceView) {

    }


    @Override
    public int getTrimEnd() {
        return trimEnd;
    }

    @Override
    public void setTrimEnd(int trimEnd) {
        this.trimEnd = trimEnd;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getIndex(){
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // A reload is flagged only for a non-null path that differs from the stored one. Null
        // still overwrites the stored path but raises no flag.
        if(path != null && !path.equals(this.path)){
            videoChanged = true;
        }

        this.path = path;
    }

    @Override
    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    @Override
    public int getDuration() {
        // For example, 1000..4000 gives 3000. A start past the end yields a negative value,
        // because nothing clamps it.
        return trimEnd - trimStart;
    }

    @Override
    public int getVideoLength() {
        return videoLength;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public boolean hasSource() {
        // True once an image is loaded or a path has been set.
        return getImage() != null || path != null;
    }

    public RectF getRelativeRect() {//relative rect in video stream
        RectF r = new RectF();

        // The position relative to the viewport is divided by viewportScale, then by the image
        // width, and clamped at 0. With positionX 250, viewportX 50, scale 1 and width 800, this
        // gives 0.25.
        r.left = Math.max(0, (positionX - viewportX) / viewportScale / getImageWidth());
        r.top = Math.max(0, (positionY - viewportY) / viewportScale / getImageHeight());

        // The displayed size is taken as a fraction of the image. A display width of 400 at scale
        // 1 over width 800 gives 0.5, so right becomes 0.75.
        float hw = getDisplayWidth() / (getImageWidth() * viewportScale);
        float hh = getDisplayHeight() / (getImageHeight() * viewportScale);
        // Right and bottom add the size to the clamped left and top, and they may exceed 1.
        r.right = r.left + hw;
        r.bottom = r.top + hh;

        return r;
    }

    public boolean hasAudio() {
        return audioPresent;
    }
}
