/*
 * Shows a trimming screen for one clip. onCreate reads the clip index and file path from the
 * arguments, and onCreateView plays that file in a VideoView scaled to fit its parent and wires up
 * the play, pause, cancel and done buttons. Trim changes arrive through updateVideoStartTime and
 * updateVideoEndTime, which pause playback and seek to the new boundary. Done passes the index,
 * start and end to the listener, so setListener must be called before then. The screen closes
 * through the activity's back press, and isBackCalled keeps a pause and a button tap from both
 * triggering it.
 */
package com.velsavex.corevideo.base.fragment.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.fragment.base.FragmentTrim;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.storage.MediaUtils;
import com.xcsz.module.base.log.Logger;

public class FragmentCollageTrim extends FragmentTrim {
    /**
     * Argument keys read in onCreate; a missing index falls back to 0 and is passed back unchanged
     * in onTrimDone.
     */
    public static final String BUNDLE_VIDEO_INDEX = "BUNDLE_VIDEO_INDEX" ;
    public static final String BUNDLE_VIDEO_PATH = "BUNDLE_VIDEO_PATH" ;
    private int index ;
    private String path ;

    private StringBuilder logInfo ;
    private VideoView mVideoView ;
    /**
     * True until the first seek completes after preparing, so auto-play happens once and later
     * seeks from trim changes don't restart playback.
     */
    private boolean isFirstTime ;
    private ImageButton playIb, pauseIb ;
    /**
     * Set when this fragment has already started a back press (or setBackCalled says one is
     * handled), so onPause won't start another.
     */
    private boolean isBackCalled ;
    private OnTrimDoneListener listener ;

    /**
     * Receives the values held in startTimeMs and endTimeMs, in milliseconds, at the moment Done
     * is tapped.
     */
    public interface OnTrimDoneListener {
        void onTrimDone(int index, int startTime, int endTime) ;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_trim_collage ;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.log("FragmentTrim", "onCreate()");
        super.onCreate(savedInstanceState);

        logInfo = new StringBuilder("FragmentTrim");

        // Arguments are required; without them getArguments() returns null and this line throws.
        index =getArguments().getInt(BUNDLE_VIDEO_INDEX, 0) ;
        path = getArguments().getString(BUNDLE_VIDEO_PATH) ;

        isFirstTime = true ;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.log("FragmentTrim", "onCreateView()");
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        TextView actionTextTv = contentView.findViewById(R.id.action_text) ;
        // Shows seconds with one decimal by truncation, e.g. 12345 ms gives 12 and 3, so "12.3 s".
        actionTextTv.setText(durationMs / 1000 + "." + (durationMs % 1000) / 100 + " s");

        mVideoView = contentView.findViewById(R.id.video_vv) ;
        mVideoView.setVideoPath(path);
        mVideoView.setOnPreparedListener(mp -> {
            Logger.log("FragmentTrim", "onPreparedListener()");

            // Starts from the trimmed start rather than from 0; the seek-complete callback below
            // then begins playback.
            mVideoView.seekTo(startTimeMs);

            // Fires after every seek, including those from the trim updates, which is why
            // isFirstTime limits the start to once.
            mp.setOnSeekCompleteListener(player -> {
                Logger.log("FragmentTrim", "onSeekCompleteListener()");

                if (isFirstTime) {
                    mVideoView.start() ;
                    isFirstTime = false ;
                }
            });
        });

        ViewTreeObserver observer = mVideoView.getViewTreeObserver() ;
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the sizing runs only on the first layout pass.
                mVideoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Fit the video into 95% of the parent, keeping its aspect ratio
                ViewGroup parent = ((ViewGroup)mVideoView.getParent());
                float maxWidth = parent.getWidth() * 0.95f;
                float maxHeight = parent.getHeight() * 0.95f;

                // Parent size is 0 before it has been laid out, and a clip without known
                // dimensions can't be scaled.
                if (maxWidth > 0 && maxHeight > 0) {
                    VideoClip clip = MediaUtils.getVideoClip(getContext(), path, logInfo);
                    float clipWidth = clip.width, clipHeight = clip.height;
                    if (clipWidth > 0 && clipHeight > 0) {
                        int width, height;
                        // Wider clips fill the width, others the height; e.g. parent 1000x2000
                        // gives max 950x1900 (ratio 0.5), a 1920x1080 clip (1.78) takes width 950
                        // and height 950*1080/1920 = 534.
                        if (clipWidth / clipHeight > maxWidth / maxHeight) {
                            width = (int)maxWidth;
                            height = (int) ((width * 1.0f * clipHeight) / clipWidth);
                        } else {
                            height = (int)maxHeight;
                            width = (int) ((height * 1.0f * clipWidth) / clipHeight);
                        }

                        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
                        lp.width = width;
                        lp.height = height;
                        mVideoView.setLayoutParams(lp);
                    }
                }
            }
        });

        // At the end of the file, rewinds to the trimmed start and shows the play button so the
        // preview can be replayed.
        mVideoView.setOnCompletionListener((mp) -> {
            Logger.log("FragmentTrim", "onCompletion()");

            if (mVideoView.isPlaying())
                mVideoView.pause();

            mVideoView.seekTo(startTimeMs);
            playIb.setVisibility(View.VISIBLE);
            pauseIb.setVisibility(View.GONE);
        });

        playIb = contentView.findViewById(R.id.video_play);
        pauseIb = contentView.findViewById(R.id.video_pause) ;
        playIb.setOnClickListener(v -> {
            if (!mVideoView.isPlaying()) {
                mVideoView.start();
                playIb.setVisibility(View.GONE);
                pauseIb.setVisibility(View.VISIBLE);
            }
        });
        pauseIb.setOnClickListener(v -> {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                playIb.setVisibility(View.VISIBLE);
                pauseIb.setVisibility(View.GONE);
            }
        });

        ImageButton cancelBt = contentView.findViewById(R.id.action_cancel) ;
        ImageButton doneBt = contentView.findViewById(R.id.action_done) ;
        cancelBt.setOnClickListener((v) -> {
            // Flag set before the back press so the onPause that follows doesn't press back a
            // second time.
            isBackCalled = true;
            getActivity().onBackPressed();
        });
        doneBt.setOnClickListener((v) -> {
            listener.onTrimDone(index, startTimeMs, endTimeMs);
            isBackCalled = true;
            getActivity().onBackPressed();
        });

        return contentView ;
    }

    @Override
    public void onDestroyView() {
        Logger.log("FragmentTrim", "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("FragmentTrim", "onPause()");

        pause() ;
        // Any other pause, such as leaving the app, also closes this screen unless a back press
        // was already started.
        if (!isBackCalled) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume so the next pause closes the screen again.
        isBackCalled = false ;
        Logger.log("FragmentTrim", "onResume()");
    }

    public void setBackCalled(boolean backCalled) {
        isBackCalled = backCalled;
    }

    public void setListener(OnTrimDoneListener listener) {
        this.listener = listener;
    }

    private void pause() {
        // Null check covers calls made before the view has been created.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            playIb.setVisibility(View.VISIBLE);
            pauseIb.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateVideoStartTime(float position) {
        // Position is in seconds, e.g. 2.5 becomes 2500 ms.
        startTimeMs = (int) (position * 1000);

        pause() ;
        if (mVideoView != null)
            mVideoView.seekTo(startTimeMs);
    }

    @Override
    protected void updateVideoEndTime(float position) {
        endTimeMs = (int) (position * 1000) ;

        pause() ;
        // Seeks to the new end so the end frame is shown while trimming.
        if (mVideoView != null)
            mVideoView.seekTo(endTimeMs);
    }
}
