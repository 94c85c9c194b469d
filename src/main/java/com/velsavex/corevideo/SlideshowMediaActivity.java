/*
 * Drives a photo slideshow preview from a main-thread Handler. The tick runnable runs every 40 ms,
 * turns elapsed uptime into a per-photo progress and pushes it to PhotoSlideshowView; play, pause,
 * reset and stop post or remove that callback. The cycle counters and the current transition are
 * fields shared by tick, play, reset and getProgress. The interval and transition fragments feed
 * both the preview and the Intent built for the video generator. Nothing is scheduled on the
 * preview until onSurfaceCreated has set surfaceCreated.
 */
package com.velsavex.corevideo;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corevideo.base.BaseAudioActivity;
import com.velsavex.corevideo.base.fragment.slideshow.FragmentInterval;
import com.velsavex.corevideo.base.fragment.slideshow.FragmentTransition;
import com.velsavex.corevideo.callback.ProgressListener;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.render2.PhotoSlideshowView;
import com.velsavex.corevideo.transition.*;
import com.xcsz.module.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo slideshow editor. The preview plays one cycle of the chosen interval per photo; each cycle
 * feeds PhotoSlideshowView with progress 0, the fades, exactly 0.5 (next pair bound) and exactly 1.
 * The transition of the pair bound at a midpoint follows the export: the chosen transitions in
 * turn, or a random one of entries 1..78 when none is chosen.
 */
public class SlideshowMediaActivity extends BaseAudioActivity implements ProgressListener {

    private static final String TAG = "SlideshowMediaActivity";

    /**
     * Read from INTENT_PATHS in initParams; isInParamsValid rejects null or empty, and initSurface
     * hands the same array to the view.
     */
    private String[] photoPaths;
    /**
     * Built once by loadTransitions; index 0 holds RandomTransition, so the default and the random
     * picks start at 1.
     */
    private List<CollageLayout> transitions;
    private CollageLayout curTransition;
    private PhotoSlideshowView slideshowView;
    private FragmentInterval intervalFrag;
    private FragmentTransition transitionFrag;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index of the photo whose cycle is running, from 0 to photoPaths.length-1; reaching the
     * length ends the show through reset.
     */
    private int cycle;
    /**
     * Fraction of the current cycle; play reads 0 as a fresh start and any other value as a
     * resume.
     */
    private float cycleProgress;
    private long cycleStartMs;
    /**
     * Read from the interval only in startCycle, so a changed interval takes effect from the next
     * cycle.
     */
    private float cycleMs;
    /**
     * Makes the midpoint step run once per cycle, although every tick after 0.5 sees progress past
     * it.
     */
    private boolean midSent;
    // Set on the GL thread once the preview's GL objects exist (its onInit); the work the preview
    // queues (progress, reset) needs them, so it is queued only after that.
    private volatile boolean surfaceCreated;

    /**
     * Example with a 2 s interval: a tick at 1040 ms computes 0.52, so 0.5 is sent once and a
     * transition is picked; at 2000 ms or later 1 is sent and the next photo's cycle starts, or
     * reset ends the show after the last photo.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            cycleProgress = (SystemClock.uptimeMillis() - cycleStartMs) / cycleMs;
            if (!midSent && cycleProgress >= 0.5f) {
                midSent = true;
                // Ticks land 40 ms apart and rarely hit 0.5 itself, so the exact value is sent
                // here to reach the view.
                slideshowView.setProgress(0.5f);
                // The finished-photo count is passed, so the chosen transitions are walked in
                // order, one per photo change.
                curTransition = pickTransition(cycle);
                updateOperation();
            }
            if (cycleProgress >= 1f) {
                slideshowView.setProgress(1f);
                cycle++;
                if (cycle >= photoPaths.length) {
                    reset();
                    return;
                }
                startCycle();
            } else if (cycleProgress != 0.5f) {
                // Exactly 0.5 has already been sent by the midpoint step, so it is not sent twice.
                slideshowView.setProgress(cycleProgress);
            }
            // About 25 updates a second; the runnable re-posts itself until a callback removal or
            // the end of the show.
            handler.postDelayed(this, 40);
        }
    };

    /**
     * Returns 100 new instances in a fixed order; goVideoGenerator sends positions in this list,
     * so reordering or inserting entries changes what those indexes mean.
     */
    public static List<CollageLayout> loadTransitions() {
        List<CollageLayout> list = new ArrayList<>();
        list.add(new RandomTransition());
        list.add(new ButterflyWaveTransition());
        list.add(new CircleCropTransition());
        list.add(new CircleOpenTransition());
        list.add(new ColourDistance());
        list.add(new CrazyParametricFun());
        list.add(new CrossHatch());
        list.add(new CrossZoom());
        list.add(new Cube());
        list.add(new CurveDown());
        list.add(new CurveLeft());
        list.add(new CurveRight());
        list.add(new CurveUp());
        list.add(new Diagonal1Mask());
        list.add(new Diagonal1Transition());
        list.add(new Diagonal2Mask());
        list.add(new Diagonal2Transition());
        list.add(new DirectionalWarp());
        list.add(new DoorWay());
        list.add(new DotsCurtainTransition());
        list.add(new FadeGrayScaleTransition());
        list.add(new FadeTransition());
        list.add(new FlyeyeTransition());
        list.add(new GlitchDisplaceTransition());
        list.add(new GlitchMemoriesTransition());
        list.add(new GridFlipTransition());
        list.add(new H22BoundaryTransition());
        list.add(new H22ThresholdTransition());
        list.add(new H2ThresholdTransition());
        list.add(new H2Transition());
        list.add(new Heart());
        list.add(new Hexagonalize());
        list.add(new HorizontalVertical21());
        list.add(new HorizontalVertical22());
        list.add(new InsertH5());
        list.add(new InsertHorizontalThree());
        list.add(new InsertV3());
        list.add(new InsertV5());
        list.add(new KaleidoScope());
        list.add(new Mosaic());
        list.add(new Perlin());
        list.add(new PinWheel());
        list.add(new PixelizeTransition());
        list.add(new PushDownTransition());
        list.add(new PushLeftTransition());
        list.add(new PushRightTransition());
        list.add(new PushUpTransition());
        list.add(new RC21Transition());
        list.add(new RC21Transition2());
        list.add(new RC2Transition());
        list.add(new RC2Transition2());
        list.add(new RP21RadiusTransition());
        list.add(new RP21Transition());
        list.add(new RP2TransitionPlain());
        list.add(new RP2TransitionSampled());
        list.add(new RR21Transition());
        list.add(new RR21TransitionPlain());
        list.add(new RR2TransitionPlain());
        list.add(new RR2TransitionSampled());
        list.add(new RandomSquares());
        list.add(new RectH2Mask());
        list.add(new RectH2Transition());
        list.add(new RectHMask());
        list.add(new RectHTransition());
        list.add(new RectV2Blend());
        list.add(new RectV2Transition());
        list.add(new RectVCutTransition());
        list.add(new RectVShiftTransition());
        list.add(new RippleTransition());
        list.add(new Rotate1CutTransition());
        list.add(new Rotate1SweepTransition());
        list.add(new Rotate2CutTransition());
        list.add(new Rotate2SweepTransition());
        list.add(new RotateScaleTransition());
        list.add(new SectorLB1ReverseTransition());
        list.add(new SectorLB1Transition());
        list.add(new SectorLB2ReverseTransition());
        list.add(new SectorLB2Transition());
        list.add(new SectorLeftTopOne());
        list.add(new SectorLeftTopOneSampled());
        list.add(new SectorLeftTopTwo());
        list.add(new SectorLeftTopTwoSampled());
        list.add(new SectorRB2Blend());
        list.add(new SectorRB2Mask());
        list.add(new SectorRT1Blend());
        list.add(new SectorRT1Mask());
        list.add(new SectorRT2Blend());
        list.add(new SectorRT2Mask());
        list.add(new SectorRightBottomOne());
        list.add(new SectorRightBottomOneSampled());
        list.add(new SimpleZoom());
        list.add(new SquareWire());
        list.add(new SwapTransition());
        list.add(new UndulatingBurnOutTransition());
        list.add(new V22Transition());
        list.add(new V2Transition());
        list.add(new WaterDropTransition());
        list.add(new WindTransition());
        list.add(new WindowsHSliceTransition());
        list.add(new WindowsVSliceTransition());
        return list;
    }

    public int getNumOfPhotos() {
        return photoPaths == null ? 0 : photoPaths.length;
    }

    public List<CollageLayout> getTransitions() {
        return transitions;
    }

    /**
     * With nothing chosen, Math.random() * 78 truncates to 0..77, so the +1 picks entries 1..78
     * and never RandomTransition at 0. With chosen transitions A and B, indexes 0, 1 and 2 give A,
     * B, A.
     */
    private CollageLayout pickTransition(int index) {
        List<CollageLayout> selected = transitionFrag.getSelectedTrans();
        if (selected.isEmpty()) {
            return transitions.get(1 + (int) (Math.random() * 78));
        }
        return selected.get(index % selected.size());
    }

    /**
     * Restarts the clock, clears midSent so the next midpoint fires, and sends 0 so the view
     * starts the new pair from its beginning.
     */
    private void startCycle() {
        cycleStartMs = SystemClock.uptimeMillis();
        // An interval of 3 gives a 3000 ms cycle.
        cycleMs = intervalFrag.getInterval() * 1000;
        cycleProgress = 0;
        midSent = false;
        slideshowView.setProgress(0f);
    }

    @Override
    protected void initParams(Intent intent) {
        super.initParams(intent);
        photoPaths = intent.getStringArrayExtra("INTENT_PATHS");
        transitions = loadTransitions();
        // Until the first midpoint picks one, the preview uses entry 1, the first transition after
        // RandomTransition.
        curTransition = transitions.get(1);
    }

    @Override
    protected boolean isInParamsValid() {
        // Without at least one photo there is nothing to cycle through, and the total length would
        // be 0.
        return photoPaths != null && photoPaths.length > 0;
    }

    @Override
    protected void initFrags() {
        super.initFrags();
        intervalFrag = new FragmentInterval();
        transitionFrag = new FragmentTransition();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_editor_video);
        super.initViews();
        curFrag = menuFragment;
        updateFragment();
    }

    @Override
    protected void initSurface() {
        // The paths must be set before the surface starts: its onInit loads the first photos.
        slideshowView = new PhotoSlideshowView(this, this, logInfo);
        slideshowView.setPhotoPaths(photoPaths);
        mSurfaceView = slideshowView;
        super.initSurface();
    }

    @Override
    public void onBtnClick(View v) {
        int id = v.getId();
        // A tap on the panel already shown, or on one whose fragment is already attached, does not
        // swap it in again.
        if (id == R.id.btn_editor_interval && curFrag != intervalFrag && !intervalFrag.isAdded()) {
            curFrag = intervalFrag;
            updateFragment();
        } else if (id == R.id.btn_editor_transition && curFrag != transitionFrag && !transitionFrag.isAdded()) {
            curFrag = transitionFrag;
            updateFragment();
        }
        // The base still handles every button, including these two.
        super.onBtnClick(v);
    }

    @Override
    public void goVideoGenerator(Intent intent) {
        // A fresh intent is built, as the base passes null.
        Intent in = new Intent(this, getActivityClass(VIDEO_GENERATOR));
        in.putExtra("INTENT_SERVICE_CLASS", getActivityClass(VIDEO_SERVICE));
        in.putExtra("INTENT_PATHS", photoPaths);
        in.putExtra("INTENT_INTERVAL", intervalFrag.getInterval());
        List<CollageLayout> selected = transitionFrag.getSelectedTrans();
        // Selected transitions are sent as positions in transitions; indexOf gives -1 for an item
        // it does not find there.
        int[] indexes = new int[selected.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = transitions.indexOf(selected.get(i));
        }
        in.putExtra("INTENT_TRANSITION_INDEXES", indexes);
        // The effect is sent the same way, as its position in getEffects, with -1 when it is not
        // found.
        in.putExtra("INTENT_EFFECT_INDEX", getEffects().indexOf(curEffect));
        super.goVideoGenerator(in);
    }

    @Override
    public void updateOperation() {
        slideshowView.setOperation(curTransition, curEffect);
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
        // Set after the base call and before updateOperation, so the current transition and effect
        // reach the view and later play calls may schedule ticks.
        surfaceCreated = true;
        updateOperation();
    }

    @Override
    protected int getVideoTimeMs() {
        // Interval times photo count: 3 s and 4 photos give 12000 ms.
        return (int) (intervalFrag.getInterval() * 1000 * getNumOfPhotos());
    }

    @Override
    protected void play() {
        super.play();
        // Removing first keeps a second play from running two tick loops at once.
        handler.removeCallbacks(tick);
        // Before the surface exists only the base play runs; nothing is scheduled here.
        if (!surfaceCreated) {
            return;
        }
        // Example of a resume: paused at 0.25 of a 2000 ms cycle, the start is moved 500 ms back
        // so the next tick computes 0.25 again.
        if (cycleProgress == 0) {
            startCycle();
        } else {
            // Resume where the cycle was paused.
            cycleStartMs = SystemClock.uptimeMillis() - (long) (cycleProgress * cycleMs);
        }
        handler.post(tick);
    }

    @Override
    protected void pause() {
        super.pause();
        // Only the callback is removed; cycle and cycleProgress stay, so the next play resumes
        // mid-cycle.
        handler.removeCallbacks(tick);
    }

    @Override
    protected void reset() {
        super.reset();
        handler.removeCallbacks(tick);
        // Back to the first photo, so the next play starts a fresh cycle and getProgress reports
        // 0.
        cycle = 0;
        cycleProgress = 0;
        if (surfaceCreated) {
            // queueEvent runs resetSlides on the render thread, and requestRender draws the reset
            // frame.
            slideshowView.queueEvent(slideshowView::resetSlides);
            slideshowView.requestRender();
        }
    }

    @Override
    protected void stop() {
        super.stop();
        handler.removeCallbacks(tick);
    }

    @Override
    public void addSticker(String[] stickers) {
        slideshowView.addStickers(stickers);
    }

    @Override
    public void addText(String text) {
        slideshowView.addText(text);
    }

    @Override
    public List<TimedOverlayItem> getStickers() {
        return slideshowView.getStickerOverlays();
    }

    @Override
    public List<TimedOverlayClip> getTexts() {
        return slideshowView.getTextOverlays();
    }

    @Override
    public void onIndexChanged(int index) {
        Logger.log(TAG, "onIndexChanged() index:" + index);
    }

    /**
     * Example: 4 photos, third photo (cycle 2) at 0.5 gives (2 + 0.5) / 4 = 0.625; the min keeps a
     * cycle fraction above 1 from counting past its photo.
     */
    @Override
    public float getProgress() {
        // Fraction of the whole show, the scale of the overlays' start and end.
        return (cycle + Math.min(cycleProgress, 1f)) / getNumOfPhotos();
    }
}
