/*
 * Camera recording screen that plays a chosen video or audio clip while recording, then lets the
 * user discard the take or save it. initHelper reads a VideoItem and the editor ratio from the
 * launching intent. It then shows the video layout, the audio layout or neither, and picks a fresh
 * mp4 output path. Each preview layout grabs its progress bar, prepares the media on the UI thread
 * and sizes its views after the first layout pass. Recording start and stop drive playback and the
 * progress timer, and cancel or save then either re-prepares the media or returns the output path
 * to the caller.
 */
package com.velsavex.corevideo.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velsavex.corephoto.base.BaseCameraActivity;
import com.velsavex.corephoto.support.EffectsHelper;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.capture.base.CameraVideoHelper;
import com.velsavex.corevideo.render2.PreviewSurfaceView;
import com.velsavex.corevideo.view.progress.RangeProgressBar;
import com.velsavex.corevideo.view.videoselector.model.VideoItem;
import com.xcsz.module.base.BaseApp;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPreviewHelper extends CameraVideoHelper {

    /**
     * Offset into the clip where playback begins; both the video view and the audio player seek
     * here once prepared, and the progress timer counts from it.
     */
    private int startMs;
    private MediaPlayer mediaPlayer;
    /**
     * Starts as the item's endMs, but for audio the prepared listener overwrites it with the full
     * track length, so the progress range becomes startMs to the end of the track.
     */
    private int durationMs;
    private VideoItem selectedItem;
    private LinearLayout videoLayout;
    private LinearLayout audioLayout;
    private RangeProgressBar progressBar;
    /**
     * Owned here and cleared in two places: by its own task once the range is covered, or by
     * stopPlayback.
     */
    private Timer playTimer;
    private VideoView videoView;
    private ImageButton cancelButton;
    private ImageButton saveButton;

    public MediaPreviewHelper(BaseCameraActivity activity) {
        super(activity);
        videoLayout = rootView.findViewById(R.id.video_ll);
        audioLayout = rootView.findViewById(R.id.audio_ll);
        cancelButton = contentLayout.findViewById(R.id.capture_cancel);
        saveButton = contentLayout.findViewById(R.id.capture_save);
    }

    /**
     * Deletes the recorded file, puts the capture button back, hides cancel and save, and prepares
     * the media again for the next take.
     */
    private void discardRecording() {
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }
        captureButton.setVisibility(View.VISIBLE);

        cancelButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        // Needed because stopPlayback released the audio player and stopped the video view, so
        // without it the next recording would start nothing; this also resets the bar to 0.
        prepareMedia();
    }

    private void showAudioPreview() {
        audioLayout.setVisibility(View.VISIBLE);

        progressBar = audioLayout.findViewById(R.id.audio_play_pb);
        // progressBar must be assigned before this runs, because prepareMedia resets it.
        activity.runOnUiThread(this::prepareMedia);

        audioLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the preview is fitted only after the first layout pass, not
                // on every later one.
                audioLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                EffectsHelper.fitRatio(contentLayout, editorRatio, previewView);
            }
        });
    }

    private void hidePreviews() {
        videoLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.GONE);
    }

    private void showVideoPreview() {

        videoLayout.setVisibility(View.VISIBLE);

        progressBar = videoLayout.findViewById(R.id.video_play_pb);
        // videoView must be set before prepareMedia runs, since prepareMedia calls into it for
        // video items.
        videoView = videoLayout.findViewById(R.id.video_vv);
        activity.runOnUiThread(this::prepareMedia);

        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // fit the video into the screen width and 2/5 of the screen height
                int maxHeight = (int)(1.0f * BaseApp.getScreenHeight(activity) * 2 / 5);
                int maxWidth = BaseApp.getScreenWidth(activity);
                float sourceRatio = selectedItem.ratio;
                int nW, nH;

                // On a 1080x2400 screen maxHeight is 960 and the box ratio is 1.125; a clip with
                // ratio 0.5625 takes the first branch and gets 540x960, while a clip with ratio
                // 2.0 takes the second and gets 1080x540.
                if (1.0f * maxWidth/maxHeight > sourceRatio) {
                    nW = (int)(maxHeight * sourceRatio);
                    nH = maxHeight;
                } else {
                    nW = maxWidth;
                    nH = (int)(maxWidth / sourceRatio);
                }
                Logger.log("AcapellaHelper", "maxWidth:" + maxWidth + " maxHeight:" + maxHeight + " nW:" + nW + " nH:" + nH);
                ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                lp.height = nH;
                lp.width = nW;
                videoView.setLayoutParams(lp);
                EffectsHelper.fitRatio(contentLayout, editorRatio, previewView);
            }
        });
    }

    /**
     * Does nothing unless an item with a musicPath is selected; for audio it builds a new
     * MediaPlayer on every call and leaves playback to startPlayback.
     */
    private void prepareMedia() {
        Logger.log("AcapellaHelper", "prepareMedia");
        if (selectedItem != null && selectedItem.musicPath != null) {
            if (selectedItem.isVideo) {
                videoView.setVideoPath(selectedItem.videoPath);
                // Seeking in the prepared callback makes playback begin at the start of the
                // selected range rather than at zero.
                videoView.setOnPreparedListener(mp -> videoView.seekTo(startMs));
            } else {
                mediaPlayer = new MediaPlayer();
                try {
                    // bundled tracks are read from the app assets
                    if (selectedItem.musicPath.startsWith("music/")) {
                        AssetFileDescriptor asset = activity.getAssets().openFd(selectedItem.musicPath);
                        mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                        asset.close();
                    } else {
                        mediaPlayer.setDataSource(selectedItem.musicPath);
                    }
                    mediaPlayer.setOnPreparedListener(mp -> {
                        Logger.log("AcapellaHelper", "onPrepared()");
                        durationMs = mediaPlayer.getDuration();
                        mediaPlayer.seekTo(startMs);
                    });
                    // Returns at once; duration and seek are only applied later in the prepared
                    // callback.
                    mediaPlayer.prepareAsync();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // a player that cannot open the file is not kept, so nothing plays along
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            progressBar.setProgress(0);
        }
    }

    private void returnResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("INTENT_OUT_PATH", outputPath);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    /**
     * Starts the video view or audio player and a timer that moves the bar by one unit per step
     * until it reaches 100.
     */
    private void startPlayback() {
        Logger.log("AcapellaHelper", "startMedia");
        if (selectedItem != null && selectedItem.musicPath != null) {
            if (selectedItem.isVideo) {
                videoView.start();
            } else if (mediaPlayer != null) {
                mediaPlayer.start();
            }

            // advance the progress bar by one percent per step
            final int duration = durationMs - startMs;
            final int step = duration / 100;
            playTimer = new Timer();
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; only the setProgress call is posted to the UI
                    // thread, because the view may only be redrawn there.
                    int progress = progressBar.getProgress();
                    if (progress * step < duration) {
                        activity.runOnUiThread(() -> {
                            progressBar.setProgress(progress + 1);
                        });
                    } else if (playTimer != null) {
                        playTimer.cancel();
                        playTimer = null;
                    }
                }
            }, step, step);
        }
    }

    /**
     * The audio player is released and set to null here, so prepareMedia must run again before the
     * next startPlayback can play audio.
     */
    private void stopPlayback() {
        Logger.log("AcapellaHelper", "stopMedia");
        if (selectedItem != null && selectedItem.musicPath != null) {
            if (selectedItem.isVideo) {
                videoView.stopPlayback();
            } else if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (playTimer != null) {
                playTimer.cancel();
                playTimer = null;
            }
        }
    }

    @Override
    protected void onRecordStart() {
        // Cancel and save stay hidden for the whole take, and playback starts together with the
        // recording.
        super.onRecordStart();
        cancelButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        startPlayback();
    }

    @Override
    protected void onRecordStop() {
        super.onRecordStop();
        // Playback stops with the recording, and the capture button is swapped for cancel and save
        // until the user picks one.
        stopPlayback();
        captureButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
    }

    public void handleActivityStop() {
        Logger.log("AcapellaHelper", "onActivityStop()");
        stopRecording();
        stopPlayback();
    }

    @Override
    protected void addPreviewView() {
        Logger.log("AcapellaHelper", "addSurfaceViewDelayed()");
        // The preview is attached 100 ms later through a Handler on the calling thread's looper;
        // index 0 puts it beneath the other children of contentLayout.
        new Handler().postDelayed(() -> {
            previewView.setAlpha(1);
            // the size fitRatio gave the preview, if it has run already
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentLayout.addView(previewView, 0, layoutParams);
        }, 100);
    }

    @Override
    protected void createPreviewView() {
        previewView = new PreviewSurfaceView(activity, this, renderLog);
        // Full width with content height until fitRatio gives it its final size.
        previewView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void initHelper() {
        super.initHelper();

        // Falls back to a square ratio of 1.0 when the intent carries none.
        editorRatio = activity.getIntent().getFloatExtra("INTENT_EDITOR_RATIO", 1.0f);

        selectedItem = (VideoItem)activity.getIntent().getSerializableExtra("INTENT_VIDEO_MODEL");
        if (selectedItem != null) {
            startMs = selectedItem.startMs;
            durationMs = selectedItem.endMs;
        }

        // The preview choice touches views, so it is posted to the UI thread; an item without a
        // musicPath gets no preview even if it is a video.
        activity.runOnUiThread(() -> {
            Logger.log("AcapellaHelper", "initHelper()" + selectedItem);
            if(selectedItem != null && selectedItem.musicPath != null) {
                if (selectedItem.isVideo) {
                    showVideoPreview();
                } else {
                    showAudioPreview();
                }
            } else {
                hidePreviews();
            }
        });

        // One path per helper: discardRecording deletes the file but keeps the path for the next
        // take.
        outputPath = FileNameUtil.getOutputFile(FileNameUtil.generateName() + ".mp4").getAbsolutePath();
    }

    @Override
    public void handleClick(int id) {
        // Toolbar home closes the screen without a result, cancel discards the take, save returns
        // it, and any other id goes to the base helper.
        if (id == android.R.id.home) {
            activity.finish();
        } else if (id == R.id.capture_cancel) {
            discardRecording();
        } else if (id == R.id.capture_save) {
            returnResult();
        }else {
            super.handleClick(id);
        }
    }

    @Override
    protected void setupActionBar() {
        activity.setSupportActionBar(toolbar);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Zero insets let the toolbar content start at its edges.
        toolbar.setContentInsetsAbsolute(0, 0);
    }

    @Override
    protected void shareVideo(String shareVideoPath) {

    }

    @Override
    public void onViewReady() {
        // with attached media the preview is started by the media views instead
        if(selectedItem == null || selectedItem.musicPath == null) {
            super.onViewReady();
        }
    }
}
