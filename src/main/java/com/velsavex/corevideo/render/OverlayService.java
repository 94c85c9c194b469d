/*
 * Builds the sticker and text overlays of an export from the launching intent and draws each one
 * only while the export is inside its time window. initParams creates both lists and places each
 * item on the video canvas through applyItem. onSurfaceCreated, which needs those lists, sets the
 * blend state and initialises every overlay in the GL context. updateOverlays is then called on
 * each frame with how far the export has progressed, and subclasses supply the frame drawing and
 * doProcess.
 */
package com.velsavex.corevideo.render;

import android.content.Intent;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.support.EffectsHelper;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.model.item.OverlayItem;
import com.velsavex.corevideo.model.item.TimedOverlay;
import com.velsavex.corevideo.recorder.RenderListener;
import com.velsavex.corevideo.service.BaseVideoService;
import com.xcsz.module.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

import static android.opengl.GLES20.*;

public abstract class OverlayService extends BaseVideoService implements RenderListener {

    protected List<CollageLayout> effectItems;

    /**
     * Both overlay lists are non-null after initParams, even when the intent carries no items.
     */
    private List<TimedOverlayItem> stickerOverlays;

    private List<TimedOverlayClip> textOverlays;

    /**
     * The item's position is relative to the canvas it was placed on. An x of 270 on a canvas 540
     * wide becomes 540 on a 1080-wide video. The overlay must also be a TimedOverlay, or the casts
     * below throw.
     */
    private void applyItem(BaseOverlay pStickerOverlay, OverlayItem pStickerItem) {
        float itemWidth = pStickerItem.getCanvasWidth();
        float itemHeight = pStickerItem.getCanvasHeight();

        pStickerOverlay.setCanvasWidth(videoWidth);
        pStickerOverlay.setCanvasHeight(videoHeight);

        pStickerOverlay.setX(pStickerItem.getCenterX() / itemWidth * videoWidth);
        pStickerOverlay.setY(pStickerItem.getCenterY() / itemHeight * videoHeight);
        pStickerOverlay.setScale(pStickerItem.getScale());
        pStickerOverlay.setSelected(false);
        pStickerOverlay.setFlipX(pStickerItem.getFlipX());
        pStickerOverlay.setFlipY(pStickerItem.getFlipY());
        pStickerOverlay.setRotation(pStickerItem.getRotation());
        pStickerOverlay.setAlpha(pStickerItem.getAlpha());
        pStickerOverlay.setColor(pStickerItem.getColor());
        ((TimedOverlay) pStickerOverlay).setStart(pStickerItem.getStartTime());
        ((TimedOverlay) pStickerOverlay).setEnd(pStickerItem.getEndTime());

    }

    protected Class getActivityClass(int tag) {
        throw new AbstractMethodError();
    }

    /**
     * The window is inclusive at both ends, and start and end are compared directly with fraction,
     * so they must use its scale. An overlay with start 0.2 and end 0.5 is drawn at 0.2 and 0.5
     * but not at 0.51. Stickers are drawn before texts, so texts land on top.
     */
    protected void updateOverlays(float fraction) {
        for (TimedOverlayItem stickerOverlay : stickerOverlays) {
            if (stickerOverlay.getStart() <= fraction && fraction <= stickerOverlay.getEnd()) {
                stickerOverlay.draw();
            }
        }
        for (TimedOverlayClip textOverlay : textOverlays) {
            if (textOverlay.getStart() <= fraction && fraction <= textOverlay.getEnd()) {
                textOverlay.draw();
            }
        }
    }

    /**
     * Subclasses must override this; the body here fails when called.
     */
    protected void doProcess() throws Exception {
        throw new AbstractMethodError();
    }

    @Override
    public void onSizeChanged(float width, float height) {

    }

    @Override
    protected void initParams(Intent intent) throws Exception {
        super.initParams(intent);
        effectItems = EffectsHelper.loadEffects(false, false);


        // The list is created before the extra is read, so the loops in updateOverlays and
        // onSurfaceCreated get an empty list rather than null.
        stickerOverlays = new ArrayList<>();
        if (intent.getParcelableArrayListExtra("INTENT_STICKERS") != null)
            for (OverlayItem stickerItem : intent.<OverlayItem>getParcelableArrayListExtra("INTENT_STICKERS")) {
                TimedOverlayItem stickerOverlay = new TimedOverlayItem(stickerItem.getPath(), 0);

                applyItem(stickerOverlay, stickerItem);
                stickerOverlays.add(stickerOverlay);
            }
        else
            Logger.d("BaseService", "no sticker");

        textOverlays = new ArrayList<>();
        // Without a text extra the list just stays empty, with no log.
        if (intent.getParcelableArrayListExtra("INTENT_TEXTS") != null)
            for (OverlayItem textItem : intent.<OverlayItem>getParcelableArrayListExtra("INTENT_TEXTS")) {
                TimedOverlayClip textOverlay = new TimedOverlayClip(textItem.getPath(), "");
                applyItem(textOverlay, textItem);

                textOverlays.add(textOverlay);
            }
    }


    @Override
    protected void finishProcess() {

    }

    @Override
    public void onSurfaceCreated() {
        // Depth testing is off, so overlays stack purely in draw order, and straight alpha
        // blending lets transparent parts show the frame underneath.
        glEnable(GL_CULL_FACE);
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        // Each overlay must also be a GlOverlay. Its GL resources can only be created once a GL
        // context exists, which is why this happens here and not in initParams.
        for (BaseOverlay stickerOverlay : this.stickerOverlays) {
            ((GlOverlay) stickerOverlay).init();
            stickerOverlay.onSurfaceChanged(videoWidth, videoHeight);
            stickerOverlay.setViewSize(videoWidth, videoHeight);
        }
        for (BaseOverlay textOverlay : this.textOverlays) {
            ((GlOverlay) textOverlay).init();
            textOverlay.onSurfaceChanged(videoWidth, videoHeight);
            textOverlay.setViewSize(videoWidth, videoHeight);
        }
    }


}
