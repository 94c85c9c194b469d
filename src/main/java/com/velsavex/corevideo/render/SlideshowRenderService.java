/*
 * Builds a slideshow video from a list of photos, blending each photo into the next through a
 * chosen or random transition followed by a fixed effect. initParams reads the photos, interval
 * and transition indexes. doProcess runs a MultiTrackRecorder sized to the photo count and
 * interval. onFrameAvailable sets the blend pair and alpha from the position within each photo's
 * cycle. Decoded photos sit in a ring of three texture slots, photo i in slot i % 3, so the
 * previous and current photos stay loaded while the next one is decoded. Progress, overlays and
 * status are updated on every frame.
 */
package com.velsavex.corevideo.render;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corephoto.gl.util.GlHelper;
import com.velsavex.corevideo.SlideshowMediaActivity;
import com.velsavex.corevideo.blend.TwoTextureBlendFilter;
import com.velsavex.corevideo.recorder.MultiTrackRecorder;
import com.xcsz.module.base.log.Logger;

import java.util.List;

public class SlideshowRenderService extends OverlayService {
    private String[] photoPaths;
    /**
     * Three slots of photo textures, with photo i in slot i % 3; textureCoords holds each slot's
     * crop.
     */
    private int[] textures;
    private RectF[] textureCoords;          //图像texture坐标:left:x top:y right:width bottom:height

    /**
     * Seconds per photo. doProcess and onFrameAvailable both scale by it.
     */
    private float interval;   //显示的时间
    private int loopCount;
    protected CollageLayout effect;

    private int currentIndex;   //当前显示的图像index
    private TwoTextureBlendFilter mFilter;  //仅支持两张纹理

    private List<CollageLayout> transitions;
    private CollageLayout[] transitionArray;  //可以由多种组成

    /**
     * Percent of progress per photo, from integer division. For example, 3 photos give 33, so the
     * total can stop short of 100.
     */
    private int progressStep;


    protected Class getActivityClass(int processAction) {
        throw new AbstractMethodError();
    }

    @Override
    protected void initParams(Intent intent) throws Exception {
        super.initParams(intent);


        int effectIndex = intent.getIntExtra("INTENT_EFFECT_INDEX",0);
        // This effect follows the chosen transition in every operation pair that applyTransition
        // sets.
        effect = effectItems.get(effectIndex);

        photoPaths = intent.getStringArrayExtra("INTENT_PATHS");

        interval = intent.getFloatExtra("INTENT_INTERVAL",1f);

        int[] transitionIndex = intent.getIntArrayExtra("INTENT_TRANSITION_INDEXES");
        // Each requested index must be valid for the loaded transitions list.
        transitions = SlideshowMediaActivity.loadTransitions();



        // The transition-indexes extra must be present. An empty array leaves transitionArray
        // null, so applyTransition then picks a random transition for each photo.
        if(transitionIndex.length > 0) {
            transitionArray = new CollageLayout[transitionIndex.length];
            for (int i = 0; i < transitionArray.length; i++) {
                transitionArray[i] = transitions.get(transitionIndex[i]);
            }
        }

        logBuilder.append(" paramPhotoPaths:").append(photoPaths.length);
        logBuilder.append(" paramInterval:").append(interval);
        logBuilder.append(" paramTransitionIndex:").append(transitionIndex.length);
        Logger.log("BaseService"," paramPhotoPaths:"+photoPaths.length+" paramInterval:"+interval+" paramTransitionIndex:"+transitionIndex.length);
    }

    @Override
    protected void doProcess() throws Exception {
        Logger.log("BaseService","process()");
        // The duration is the photo count times the interval, in microseconds. For example, 10
        // photos at 2 seconds give 20,000,000.
        MultiTrackRecorder mediaRecorder = new MultiTrackRecorder(this,executor,interval,photoPaths.length);
        mediaRecorder.setOutputPath(outputPath);
        mediaRecorder.setAudioPath(audioPath);
        mediaRecorder.setAudioStartUs(audioStartUs);
        mediaRecorder.setAudioRepeat(audioRepeat);
        mediaRecorder.setDurationUs((long)(photoPaths.length * interval * 1000 * 1000));  //微秒
        mediaRecorder.setSize(videoWidth,videoHeight);
        // stop runs even when prepare throws, and the exception still propagates.
        try {
            mediaRecorder.prepare();
        }finally {
            mediaRecorder.stop();
        }
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
        // Slots start at 0, so the first glDeleteTextures in loadPhoto deletes name 0, which GL
        // ignores.
        textures = new int[3];
        textureCoords = new RectF[3];
        for(int i=0;i<textureCoords.length;i++){
            textureCoords[i] = new RectF();
        }
        currentIndex = 0;
        loopCount = 0;
        mFilter = new TwoTextureBlendFilter();
        mFilter.init();
        // applyTransition runs with currentIndex 0, which clamps to the first entry when fixed
        // transitions are given.
        applyTransition();

        // Photos 0 and 1 go into slots 0 and 1. currentIndex ends at 1 either way, the index of
        // the next photo to bring in.
        loadPhoto(photoPaths[currentIndex], currentIndex % 3);
        if (photoPaths.length > 1) {
            currentIndex++;
            loadPhoto(photoPaths[currentIndex], currentIndex % 3);
        } else {
            currentIndex++;
            // With a single photo, both blend inputs share one texture and crop, so the fade shows
            // the same image.
            textures[1] = textures[0];
            textureCoords[1].set(textureCoords[0]);
        }
        mFilter.setTextureIds(textures[0], textures[1]);
        mFilter.setSampleRects(textureCoords[0], textureCoords[1]);
        // The pair starts at alpha 0, and the fades around each cycle boundary raise it.
        mFilter.setBlendAlpha(0f);

        progressStep = 100 / photoPaths.length;
    }

    private void applyTransition(){
        if(transitionArray == null){
            // Math.random() * 78 truncates to 0..77, so the pick is transitions 1..78 and index 0
            // is never chosen. The list needs at least 79 entries.
            int randomIndex = (int)(Math.random() * 78);
            CollageLayout transitionEffect = transitions.get(randomIndex + 1);
            CollageLayout[] layouts = new CollageLayout[]{transitionEffect, effect};
            mFilter.setOperations(layouts);
        }else {
            // Uses the transition for the photo before currentIndex, cycling through the array.
            // Java's % keeps the sign, so currentIndex 0 gives -1, which is clamped to 0. With 3
            // transitions, currentIndex 4 picks index 0.
            int index = (currentIndex - 1) % transitionArray.length;
            if(index < 0){
                index = 0;
            }else if(index >= transitionArray.length){
                index = transitionArray.length - 1;
            }
            CollageLayout transitionEffect = transitionArray[index];
            CollageLayout[] layouts = new CollageLayout[]{transitionEffect, effect};
            mFilter.setOperations(layouts);
        }
    }



    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture, long cyclePosition) {

        GLES20.glViewport(0, 0, videoWidth, videoHeight);

        // For example, with an interval of 1, a cyclePosition of 15 gives a cycleProgress of 0.5.
        // The exact == tests below fire only when it lands on that value exactly.
        float cycleProgress = cyclePosition * 1.0f / (interval * 30);
        // At the midpoint of a cycle the pair moves forward one photo. Positions between 0.21 and
        // 0.79 other than exactly 0.5 keep the last alpha.
        if (cycleProgress == 0.5) {
            Logger.log("BaseService", "BEFORE: curIndex:" + currentIndex);
            applyTransition();

            // For example, at the first midpoint currentIndex 1 pairs slots 0 and 1, steps to 2
            // and loads photo 2 into slot 2. At the next midpoint it pairs slots 1 and 2 and loads
            // photo 3 into slot 0, whose photo is no longer shown.
            if (currentIndex < photoPaths.length) {
                if (currentIndex >= 1) {
                    mFilter.setTextureIds(textures[(currentIndex - 1) % 3], textures[currentIndex % 3]);
                    mFilter.setSampleRects(textureCoords[(currentIndex - 1) % 3], textureCoords[currentIndex % 3]);
                    // Alpha goes back to 0 with the new pair, before the fade starts at 0.8.
                    mFilter.setBlendAlpha(0f);
                }
                currentIndex++;   //指向下一张
                if (currentIndex < photoPaths.length) {
                    loadPhoto(photoPaths[currentIndex], currentIndex % 3);
                }
            }
            Logger.log("BaseService", "AFTER: curIndex:" + currentIndex);

        } else if (cycleProgress > 0.79) {
            if (loopCount != photoPaths.length) {
                // For example, a cycleProgress of 0.8 gives 0 and one of 1.0 gives 0.5. This fade is
                // skipped while the last photo is showing.
                float alpha = (cycleProgress - 0.8f) / 0.4f;
                mFilter.setBlendAlpha(alpha);
            }
        } else if (cycleProgress < 0.21) {
            // loopCount counts photos shown and is bumped only on a cycleProgress of exactly 0.
            if (cycleProgress == 0f) {
                loopCount++;
            }
            if (loopCount != 1) {
                // This continues the fade after cycleProgress wraps: 0 gives 0.5 and 0.2
                // gives 1.0. It is skipped for the first photo.
                float alpha = cycleProgress / 0.4f + 0.5f;
                mFilter.setBlendAlpha(alpha);
            }
        }

        mFilter.draw();

        // For example, a loopCount of 2, a cycleProgress of 0.5 and a step of 33 give 49. The cast
        // truncates.
        progress = (int)((loopCount - 1 + cycleProgress) * progressStep);
        // Overlays get progress as a fraction, so 49 becomes 0.49.
        updateOverlays(progress * 1.0f / 100);
        sendProcessStatus();
    }

    /**
     * center_crop computed ratio
     */
    private void computeFillRatio(float displayWidth,float displayHeight,float imageWidth,float imageHeight,int textureIndex){
        Logger.log("BaseService","computeFillRatioForFragment() displayWidth:"+displayWidth
                +" displayHeight:"+displayHeight
                +" imageWidth:"+imageWidth
                +" imageHeight:"+imageHeight);

        // Scales the image so that it covers the display. For example, a 1080x1920 display and a
        // 1000x1000 image take the first branch's else, giving an actual size of 1920x1920.
        float actualWidth = displayWidth;
        float actualHeight = displayHeight;
        if(actualHeight >= actualWidth){
            if(actualHeight / actualWidth < imageHeight / imageWidth){
                actualWidth = displayWidth;
                actualHeight = displayWidth * imageHeight / imageWidth;
            }else{
                actualHeight = displayHeight;
                actualWidth = displayHeight * imageWidth / imageHeight;
            }
        }else{
            if(actualWidth / actualHeight < imageWidth / imageHeight){
                actualHeight = displayHeight;
                actualWidth = displayHeight * imageWidth / imageHeight;
            }else{
                actualWidth = displayWidth;
                actualHeight = displayWidth * imageHeight / imageWidth;
            }
        }
        // wr and hr are the visible fractions of the scaled image. The rect stores the centred
        // offset in left and top and the fractions in right and bottom. Continuing the example, wr
        // is 0.5625, hr is 1, left is 0.21875 and top is 0, so the middle of the width is sampled.
        float wr = displayWidth / actualWidth;
        float hr = displayHeight / actualHeight;
        textureCoords[textureIndex].left = (1f - wr) / 2f;
        textureCoords[textureIndex].top = (1f - hr) / 2f;
        textureCoords[textureIndex].right = wr;
        textureCoords[textureIndex].bottom = hr;
        Logger.log("BaseService","computeFillRatioForFragment() textureCoords["+textureIndex+"]:"+textureCoords[textureIndex]);
    }


    /**
     * If decoding returns null, the slot keeps its earlier texture and rect. Otherwise the slot's
     * earlier texture is deleted, and the bitmap is recycled once the new texture is created.
     */
    public void loadPhoto(String path,int index){
        Logger.log("BaseService", "loadPhoto() index:" + index + " path:" + path);
        Bitmap bitmap = BitmapUtils.decodeBitmap(path, videoWidth, videoHeight);
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // The crop goes into the same slot index as the texture, so the two stay paired for
            // setSampleRects.
            computeFillRatio(videoWidth, videoHeight, w, h, index);
            GLES20.glDeleteTextures(1, textures, index);
            textures[index] = GlHelper.createTexture(bitmap);
            bitmap.recycle();
        }
    }
}
