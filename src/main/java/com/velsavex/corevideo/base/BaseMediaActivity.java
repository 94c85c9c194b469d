/*
 * Plays a list of video clips as one trimmed sequence in an editor, and lets the user scrub
 * through it and trim each clip. An ExoPlayer built in onSurfaceReady plays every clip whole into
 * a Surface made from the renderer's SurfaceTexture. onFrameAvailable then enforces each clip's
 * startMs/endMs by seeking and maps the position onto the seek bar. The seek bar and the trim
 * fragment both go through updateVideoTime, which keeps one seek in flight and remembers only the
 * latest pending target. The pending seek is finished by the next frame or by a 2 s handler
 * timeout. initParams must fill mVideoModels before the surface is ready, and the player lives
 * from onSurfaceReady to onSurfaceDestroyed.
 */
package com.velsavex.corevideo.base;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.fragment.base.FragmentTrim;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.callback.PreviewCallback;
import com.velsavex.corevideo.camera.CameraPreviewRenderer;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.filter.layer.TextureLayer;
import com.velsavex.corevideo.storage.MediaUtils;
import com.xcsz.module.base.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BaseMediaActivity extends BaseAudioActivity implements PreviewCallback {
    protected static final String TAG = "BaseMediaActivity";
    protected CameraPreviewRenderer mSurfaceView;

    /**
     * Holds the activity weakly, so a pending delayed message does not keep a strong reference to
     * it. Message 123 clears the seek state if a seek never delivers a frame, so later seeks are
     * not blocked forever.
     */
    static class SeekHandler extends Handler {
        private WeakReference<BaseMediaActivity> activity;

        SeekHandler(BaseMediaActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // 123 is the timeout posted by updateSeeking(false); if the activity reference is
            // already cleared, the message is dropped.
            if (msg.what == 123) {
                if (activity.get() != null)
                    activity.get().updateSeeking(true);
            }
        }
    }

    //fragment
    private FragmentTrim trimFrag;

    private SeekHandler seekHandler;
    /**
     * One entry per selected model, indexed the same as the player's window index in the
     * concatenated source.
     */
    private VideoClip[] mVideoModels;
    /**
     * Follows the player's current window through onTimelineChanged; trim edits are applied to
     * this clip.
     */
    private int curVideoIndex;
    private SimpleExoPlayer  exoPlayer;
    private SeekBar videoSb;
    /**
     * Set during a trim end edit so that onFrameAvailable skips its start/end checks. Otherwise
     * the frame shown at the new end would immediately advance or reset playback. onSeekDone
     * clears it.
     */
    private boolean isUpdatingEndTime;
    /**
     * Guards the one-time seek to clip 0's start and the total-duration calculation on the first
     * ready state of each player.
     */
    private boolean isVideoInit;
    private Surface videoSurface;

    /**
     * Passed with the clips to MediaUtils.getTotalDuration in updateTotalDuration; seekBar and
     * seekVideo read it as offsets.
     */
    private int[] durationsMs; //start offset of each clip in the combined timeline

    /**
     * Summed trimmed length, set on the first ready state and again after every trim edit.
     */
    private int totalTimeMs;

    /**
     * True while a seek's frame is awaited. seekTargetMs of -1 means no target is pending, and
     * seekTargetIndex is only read when one is.
     */
    private boolean isSeeking = false;
    private long seekTargetMs = -1;
    private int seekTargetIndex = -1;

    @Override
    public void addSticker(String[] stickerPaths) {
        mSurfaceView.addStickers(stickerPaths);
    }

    @Override
    public void addText(String font) {
        mSurfaceView.addTextOverlay(font);
    }

    @Override
    public List<TimedOverlayItem> getStickers() {
        return mSurfaceView.getStickerOverlays();
    }

    @Override
    public List<TimedOverlayClip> getTexts() {
        return mSurfaceView.getTextOverlays();
    }

    protected VideoClip getCurrentVideoClip() {
        return mVideoModels[curVideoIndex];
    }

    @Override
    protected int getVideoTimeMs() {
        return totalTimeMs;
    }

    @Override
    public void goVideoGenerator(Intent intent) {
        // Done passes null; an editor with no settings of its own gets the generator and its
        // service here.
        if (intent == null) {
            intent = new Intent(this, getActivityClass(VIDEO_GENERATOR));
            intent.putExtra("INTENT_SERVICE_CLASS", getActivityClass(VIDEO_SERVICE));
        }
        // The clips carry their current trim bounds to the generator.
        intent.putExtra("INTENT_VIDEO_MODELS", mVideoModels);
        super.goVideoGenerator(intent);
    }

    @Override
    protected void initFrags() {
        super.initFrags();

        //trim
        trimFrag = new FragmentTrim();
        // Both callbacks always edit the clip at curVideoIndex at the moment of the change.
        trimFrag.setListener(new FragmentTrim.TrimListener() {

            @Override
            public void onStartTimeChanged(int startTimeMs) {
                updateVideoStartTime(curVideoIndex, startTimeMs);
            }

            @Override
            public void onEndTimeChanged(int endTimeMs) {
                updateVideoEndTime(curVideoIndex, endTimeMs);
            }
        });

        // Created here, so updateSeeking(false) needs initFrags to have run first.
        seekHandler = new SeekHandler(this);
    }

    @Override
    protected void initParams(Intent intent) {
        super.initParams(intent);

        List<ImageModel> imageModels;
        String[] paths = intent.getStringArrayExtra("INTENT_PATHS");
        // A single path becomes one model with mediaType 1; otherwise the parceled model list is
        // used as is.
        if ((paths != null) && (paths.length > 0)) {
            imageModels = new ArrayList<ImageModel>();
            ImageModel im = new ImageModel();
            im.mediaType = 1;
            im.path = paths[0];

            imageModels.add(im);
        } else {
            imageModels = intent.getParcelableArrayListExtra("INTENT_IMAGE_MODELS");
        }

        mVideoModels = new VideoClip[imageModels.size()];
        durationsMs = new int[mVideoModels.length];

        // Only models with mediaType 1 get a clip; other slots stay null, which isInParamsValid
        // rejects.
        for (int i = 0; i < mVideoModels.length; i++) {
            if (imageModels.get(i).mediaType == 1)
                mVideoModels[i] = MediaUtils.getVideoClip(this, imageModels.get(i).path, logInfo);
        }
    }

    @Override
    protected void initSurface() {
        // A subclass may assign its own renderer first; otherwise the plain preview renderer is used.
        if (mSurfaceView == null)
            mSurfaceView = new CameraPreviewRenderer(this, this, logInfo) {
                // The video frames (external texture) are drawn full size through the
                // SurfaceTexture's matrix, with the chosen filter spliced in.
                private final TextureLayer videoLayer = new TextureLayer(true);

                @Override
                protected void onMySurfaceCreated() {
                    super.onMySurfaceCreated();
                    videoLayer.init();
                }

                @Override
                protected void updateSurfaceTexture(SurfaceTexture surfaceTexture) {
                    super.updateSurfaceTexture(surfaceTexture);
                    if (surfaceTexture != null)
                        surfaceTexture.getTransformMatrix(videoLayer.getStMatrix());
                }

                @Override
                protected void renderContent() {
                    videoLayer.draw();
                }

                @Override
                public void setOperation(CollageLayout... collageLayout) {
                    videoLayer.setOperations(collageLayout);
                    super.setOperation(collageLayout);
                }
            };
        // The base class field is pointed at the same renderer so both levels drive one view.
        super.mSurfaceView = mSurfaceView;
        // The clicked view's id is set to preview_tv so onBtnClick handles a tap on the preview
        // like the preview button.
        mSurfaceView.setOnClickListener(v -> {
            v.setId(R.id.preview_tv);
            onBtnClick(v);
        });
        super.initSurface();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_editor_video);
        super.initViews();

        videoSb = rootRl.findViewById(R.id.video_sb);
        videoSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is handled as a percent, matching what seekBar writes, so 25 becomes
                // 0.25 of totalTimeMs.
                if (fromUser)
                    seekVideo(1f * progress / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected boolean isInParamsValid() {
        // Invalid as soon as any slot is null, or is unverified and fails MediaUtils.isVideoValid.
        boolean isValid = true;
        for (VideoClip videoModel : mVideoModels) {
            if (videoModel == null || (!videoModel.isVerified && !MediaUtils.isVideoValid(videoModel))) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    @Override
    public void onBtnClick(View v) {
        //trim
        if (v.getId() == R.id.btn_editor_trim) {
            // Fragment.setArguments throws once the fragment's state is saved, so an existing
            // bundle is edited in place and only a new one is set, inside try.
            if (curFrag != trimFrag && (curVideoIndex < mVideoModels.length)) {
                Bundle args = trimFrag.getArguments();

                if ((args == null)) {
                    args = new Bundle();
                    try {
                        trimFrag.setArguments(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                VideoClip videoModel = mVideoModels[curVideoIndex];
                args.putInt("BUNDLE_VIDEO_LENGTH", videoModel.durationMs);
                args.putInt("BUNDLE_VIDEO_START_TIME", videoModel.startMs);
                args.putInt("BUNDLE_VIDEO_END_TIME", videoModel.endMs);

                curFrag = trimFrag;
                updateFragment();
            }
        }
        // The base handler runs for every click, the trim button included.
        super.onBtnClick(v);
    }

    /**
     * Runs for each decoded frame. If the position is past the clip's endMs, it jumps to the next
     * clip's startMs, or resets on the last clip. If the position is before startMs, it seeks to
     * startMs. For example, with clip 0 trimmed to 1000–4000 ms, a frame at 4010 ms seeks to
     * window 1 at that clip's startMs.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        if(exoPlayer==null)
            return;

        int videoIndex = exoPlayer.getCurrentWindowIndex();
        long curTimeMs = exoPlayer.getCurrentPosition();
        Logger.log(TAG,"onFrame() videoIndex:" + videoIndex + " curTimeMs:"  + curTimeMs);
        // An out-of-range index or a trim end edit skips enforcement so the edited frame stays on
        // screen.
        if( (videoIndex >= mVideoModels.length) || isUpdatingEndTime) {
        } else  if (curTimeMs >= mVideoModels[videoIndex].endMs) {
            if (videoIndex == (mVideoModels.length - 1)) {
                Logger.log(TAG,"reset() curTimeMs:"  + curTimeMs);
                reset();
            } else {
                exoPlayer.seekTo(videoIndex + 1,  mVideoModels[videoIndex + 1].startMs);
            }
        }
        else if( curTimeMs < mVideoModels[videoIndex].startMs) {
            exoPlayer.seekTo(videoIndex,  mVideoModels[videoIndex].startMs);
            // Returns before onSeekDone, so the seek state waits for the frame that follows this
            // correction.
            return;
        }

        seekBar(videoIndex, curTimeMs);

        onSeekDone();
    }

    @Override
    public void onSurfaceDestroyed() {
        Logger.log(TAG,"onSurfaceDestroyed()");
        releaseVideoMediaPlayer();
    }

    @Override
    public void onSurfaceReady(SurfaceTexture st) {
        Logger.log(TAG,"onSurfaceReady()");
        // A new player is built for each surface and released in onSurfaceDestroyed.
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).build();
        // The preview hooks use the player on the GL thread.
        exoPlayer.setThrowsWhenUsingWrongThread(false);
        videoSurface = new Surface(st);
        exoPlayer.setVideoSurface(videoSurface);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, ""));

        ConcatenatingMediaSource concatenatingMediaSource =
                new ConcatenatingMediaSource();

        for(VideoClip videoClip : mVideoModels){
            String path = videoClip.path;
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(path));
            //play whole part of the video, not displayed part
            concatenatingMediaSource.addMediaSource(new ClippingMediaSource(mediaSource,0,videoClip.durationMs*1000L));
        }
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Logger.log(TAG,"onPlayerError()");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_READY:
                        // Only the first ready state seeks to clip 0's start and computes the
                        // total; later ready states after seeks skip this.
                        if(!isVideoInit){
                            isVideoInit = true;
                            exoPlayer.seekTo(0,mVideoModels[0].startMs);
                            updateTotalDuration();
                        }
                        break;
                    // Playing past the end of the list rewinds to the first clip's start.
                    case Player.STATE_ENDED:
                        reset();
                        break;
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // Moving on to the next clip of the playlist changes no timeline.
                onTimelineChanged(exoPlayer.getCurrentTimeline(), null, reason);
            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                // Updates the current clip and applies its focus offsets; the trim fragment is
                // refreshed through onVideoChange.
                curVideoIndex = exoPlayer.getCurrentWindowIndex();
                Logger.log(TAG,"onTimelineChanged() curVideoIndex:" + curVideoIndex);
                onVideoChange(mVideoModels[curVideoIndex].focusOffsetX,mVideoModels[curVideoIndex].focusOffsetY);
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray,
                                        TrackSelectionArray trackSelections) {

            }


        });
        // Loading starts here; playback starts only when play() sets playWhenReady.
        exoPlayer.prepare(concatenatingMediaSource);

    }

    @Override
    public void onVideoVolumeChange(float volume) {
        super.onVideoVolumeChange(volume);

        if (exoPlayer != null)
            exoPlayer.setVolume(volume);

    }
    @Override
    public void pause() {
        super.pause();

        if (exoPlayer != null) {

            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
            }
        }

    }

    @Override
    public void play() {
        super.play();
        updateSeeking(true);

        if (exoPlayer != null) {
            Logger.log(TAG,"play() videoMediaPlayer  position:" + exoPlayer.getCurrentPosition() + " videoIndex:" + exoPlayer.getCurrentWindowIndex());
            int videoIndex = exoPlayer.getCurrentWindowIndex();


            // On the last clip within 100 ms of its end, it rewinds first. For example, with endMs
            // 5000 and position 4950, play starts again from the beginning.
            if ((videoIndex == mVideoModels.length - 1) && ((mVideoModels[videoIndex].endMs - exoPlayer.getCurrentPosition()) <= 100))
                reset();
            exoPlayer.setPlayWhenReady(true);

        }
    }

    @Override
    public void requestUpdate() {
        // While playing, new frames drive rendering, so an explicit render is requested only when
        // paused.
        if(exoPlayer != null && !exoPlayer.getPlayWhenReady()) {

            mSurfaceView.requestRender();
        }
    }

    @Override
    public void reset() {
        super.reset();

        // Assumes at least one clip; the first clip's trimmed start is the sequence start.
        int startMs = mVideoModels[0].startMs;
        Logger.log(TAG,"reset() videoStartMs:"  + startMs);
        if (exoPlayer != null) {
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
            }
            exoPlayer.seekTo(0, startMs);
            // The bar is zeroed directly because seekBar only moves it while playing.
            videoSb.setProgress(0);
        }
    }

    private void onSeekDone() {
        Logger.log(TAG,"onSeekDone() seekTargetMs:" + seekTargetMs + " isSeeking:" + isSeeking);

        // A pending target is applied once when the previous seek delivers a frame, and this
        // restarts the 2 s timeout. A frame with no target pending ends the seek in flight;
        // isUpdatingEndTime is cleared only then.
        if (seekTargetMs != -1) {
            exoPlayer.seekTo(seekTargetIndex, seekTargetMs);
            seekTargetMs = -1;
            updateSeeking(false);
        } else {
            isSeeking = false;
            if (isUpdatingEndTime) {
                isUpdatingEndTime = false;
            }
        }
    }

    private void onVideoChange(float focusOffsetX, float focusOffsetY) {

      mSurfaceView.setFocusPoint(focusOffsetX, focusOffsetY);

        // The trim fragment gets the new clip's bounds only while it is the shown fragment and is
        // added.
        if ((curFrag == trimFrag) && trimFrag.isAdded()) {
            VideoClip videoModel = mVideoModels[curVideoIndex];
            trimFrag.updateTime(videoModel.startMs, videoModel.endMs, videoModel.durationMs);
        }
    }

    private void releaseVideoMediaPlayer() {
        Logger.log(TAG,"releaseVideoMediaPlayer()");

        if (exoPlayer != null) {
            // The surface is detached before release, then released itself; isVideoInit is reset
            // so the next player's first ready state re-seeks to the start.
            exoPlayer.setVideoSurface(null);
            exoPlayer.release();
            exoPlayer = null;
            videoSurface.release();
            isVideoInit = false;
        }
    }

    /**
     * Moves the bar only while playing, so scrubbing and trimming do not fight the user's thumb.
     * For example, with offsets {0, 3000}, total 7000 and clip 1 at startMs 500, a position of
     * 2250 gives (3000+2250−500)/7000*100 = 67.
     */
    private void seekBar(int videoIndex, long curTimeMs) {
        Logger.log(TAG,"seekBar() videoIndex:" + videoIndex + " curTimeMs:" + curTimeMs + " totalTimeMs:" + totalTimeMs
        + " duration:" + durationsMs[videoIndex] + " startMs:" + mVideoModels[videoIndex].startMs );

        if (exoPlayer.getPlayWhenReady()){

            int offsetTime = durationsMs[videoIndex];
            int progress = (int) ((1f * (offsetTime + curTimeMs - mVideoModels[videoIndex].startMs)) / totalTimeMs * 100);
            videoSb.setProgress(progress);
        }
    }

    /**
     * Finds the clip by scanning offsets from the last one down for the first that deltaTime
     * strictly exceeds, so an exact boundary maps to the earlier clip. For example, with offsets
     * {0, 3000}, total 7000, fraction 0.5 and clip 1 startMs 500, deltaTime 3500 gives index 1 and
     * time 3500−3000+500 = 1000.
     */
    private void seekVideo(float progressScale) {
        //total progress

        int deltaTime = (int) (totalTimeMs * progressScale);
        int videoIndex = 0;

        for (int i = (durationsMs.length - 1); i >= 0; i--) {
            if (deltaTime > durationsMs[i]) {
                videoIndex = i;
                break;
            }
        }

        int curTimeMs = deltaTime - durationsMs[videoIndex] + mVideoModels[videoIndex].startMs;
        Logger.log(TAG,"seekVideo() progress:" + progressScale + " progressMs:" + deltaTime + " videoIndex:" + videoIndex
        + " curTimeMs:" + curTimeMs);
        updateVideoTime(videoIndex, curTimeMs);
    }

    /**
     * true clears the state but leaves any timeout message queued, and that message only clears it
     * again. false marks a seek in flight and restarts the 2 s timeout.
     */
    private void updateSeeking(boolean isReset) {
        Logger.log(TAG,"updateSeeking() reset:" + isReset);
        if (isReset) {
            isSeeking = false;
            seekTargetMs = -1;
        } else {
            isSeeking = true;
            seekHandler.removeMessages(123);
            seekHandler.sendEmptyMessageDelayed(123, 2000L);
        }
    }

    private void updateTotalDuration() {
        totalTimeMs = MediaUtils.getTotalDuration(mVideoModels,durationsMs);
        Logger.log(TAG,"updateTimeTV() totalTimeMs:" + totalTimeMs);
        int msDiv = 100;
        // Shows one decimal by integer division, so 12345 ms gives 12 and 345/100 = 3, displayed
        // as "12.3 s".
        actionTv.setText(totalTimeMs / 1000 + "." + totalTimeMs % 1000 / msDiv + " s");
    }

    private synchronized void updateVideoEndTime(int videoIndex, int endTimeMs) {
        mVideoModels[videoIndex].endMs = endTimeMs;
        // Set before the seek so the frame at the new end is shown rather than treated as passing
        // the end.
        isUpdatingEndTime = true;
        //total time
        updateTotalDuration();
        //update video time
        updateVideoTime(videoIndex, endTimeMs);
    }

    /**
     * Seeks to the new start so the preview shows the first kept frame.
     */
    private synchronized void updateVideoStartTime(int videoIndex, int startTimeMs) {
        mVideoModels[videoIndex].startMs = startTimeMs;
        //total time
        updateTotalDuration();
        //update video time
        updateVideoTime(videoIndex, startTimeMs);
    }

    /**
     * Pauses, then seeks right away if no seek is in flight. Otherwise it overwrites any older
     * pending target, which onSeekDone applies when the current seek's frame arrives. Nothing is
     * done without a player.
     */
    private synchronized void updateVideoTime(int videoIndex, int curTimeMs) {
        Logger.log(TAG,"updateVideoTime() videoIndex:" + videoIndex + " videoTime:" + curTimeMs + " isSeeking:" + isSeeking);
        pause();
        if (exoPlayer != null) {
            if (!isSeeking) {
                exoPlayer.seekTo(videoIndex, curTimeMs);
                updateSeeking(false);
            } else {
                seekTargetIndex = videoIndex;
                seekTargetMs = curTimeMs;
            }
        }
    }
}
