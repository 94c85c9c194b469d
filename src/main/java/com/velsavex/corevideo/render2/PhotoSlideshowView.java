/*
 * Plays a photo slideshow on a GL surface by cross-fading two textures in a TwoTextureBlendFilter,
 * and draws timed text and sticker overlays on top. Photos go through three texture slots chosen
 * by index % 3. Two slots are bound to the blend filter while the third is preloaded with the next
 * photo. setProgress takes progress values from 0 to 1, moves to the next pair at exactly 0.5 and
 * ramps the blend alpha near each slide boundary; its work runs on the GL thread through
 * queueEvent. setPhotoPaths must be called before onInit, because resetSlides loads the first
 * photos from that array.
 */
package com.velsavex.corevideo.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.velsavex.corephoto.gl.view.SurfaceViewBase;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.overlay.ImageOverlay;
import com.velsavex.corephoto.gl.overlay.TextOverlay;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.gl.util.GlHelper;
import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corevideo.blend.TwoTextureBlendFilter;
import com.velsavex.corevideo.callback.ProgressListener;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.model.item.TimedOverlay;
import com.velsavex.corevideo.storage.MediaUtils;
import com.xcsz.module.base.log.Logger;

import java.util.Arrays;
import java.util.List;

public class PhotoSlideshowView extends SurfaceViewBase {

    /**
     * Ring of three texture slots: slot i holds photo k where k % 3 == i, and textureCoords holds
     * each slot's centre crop from computeFillRatio.
     */
    private int[] textureIds = new int[3];
    private int[] textureWidths = new int[3];
    private int[] textureHeights = new int[3];
    private RectF[] textureCoords = new RectF[3];
    private String[] photoPaths;
    private CollageLayout operation;

    /**
     * curIndex is the index of the newest loaded photo; finishedCount counts how many times
     * setProgress saw exactly 0.
     */
    private int curIndex;
    private int finishedCount;

    public PhotoSlideshowView(Context context, ProgressListener callback, StringBuilder builder) {
        super(context, callback, builder);
        for (int i = 0; i < textureCoords.length; i++) {
            textureCoords[i] = new RectF();
        }
        curIndex = 0;
        finishedCount = 0;
    }

    /**
     * Works out a centre crop that lets the image fill the display with its aspect ratio kept: the
     * image is scaled until it covers the display on both axes, and the visible share of each axis
     * is stored. left and top get the crop offset, while right and bottom get the width and height
     * fractions rather than edge positions. Example: a 1080x1920 display and a 1000x1000 image
     * give a 1920x1920 sample, so width 0.5625, left 0.21875, top 0 and bottom 1.
     */
    private void computeFillRatio(float displayWidth, float displayHeight, float imageWidth, float imageHeight, int index) {
        Logger.debug("CmGLSV", "computeFillRatioForFragment() displayWidth:" + displayWidth + " displayHeight:" + displayHeight + " imageWidth:" + imageWidth + " imageHeight:" + imageHeight);
        // A zero display size, as before layout, falls back to a square of maxImageWidth.
        if (displayWidth == 0 || displayHeight == 0) {
            displayHeight = displayWidth = maxImageWidth;
        }
        float sampleWidth;
        float sampleHeight;
        // The branch only chooses which ratios to compare; in both branches the scaled image is at
        // least as large as the display on each axis.
        if (displayHeight >= displayWidth) {
            float ratio = displayHeight / displayWidth;
            float currentRatio = imageHeight / imageWidth;
            if (ratio >= currentRatio) {
                sampleWidth = imageWidth * displayHeight / imageHeight;
                sampleHeight = displayHeight;
            } else {
                sampleWidth = displayWidth;
                sampleHeight = imageHeight * displayWidth / imageWidth;
            }
        } else {
            float ratio = displayWidth / displayHeight;
            float currentRatio = imageWidth / imageHeight;
            if (ratio >= currentRatio) {
                sampleWidth = displayWidth;
                sampleHeight = imageHeight * displayWidth / imageWidth;
            } else {
                sampleWidth = imageWidth * displayHeight / imageHeight;
                sampleHeight = displayHeight;
            }
        }

        float srcRatioWidth = displayWidth / sampleWidth;
        float srcRatioHeight = displayHeight / sampleHeight;
        textureCoords[index].left = (1 - srcRatioWidth) / 2f;
        textureCoords[index].top = (1 - srcRatioHeight) / 2f;
        textureCoords[index].right = srcRatioWidth;
        textureCoords[index].bottom = srcRatioHeight;
        Logger.debug("CmGLSV", "computeFillRatioForFragment() textureCoords[" + index + "]:" + textureCoords[index]);
    }

    /**
     * When decoding returns null, the slot keeps its previous texture, size and crop. Otherwise
     * the slot's previous texture is deleted.
     */
    private void loadTexture(String name, int index) {
        Bitmap photo = BitmapUtils.decodeBitmap(name, maxImageWidth, maxImageHeight);
        if (photo != null) {
            int w = photo.getWidth();
            int h = photo.getHeight();
            computeFillRatio(viewWidth, viewHeight, w, h, index);
            textureWidths[index] = w;
            textureHeights[index] = h;
            // glDeleteTextures ignores a name of 0, so an empty slot does no harm; the offset
            // frees only this slot's texture.
            GLES20.glDeleteTextures(1, textureIds, index);
            textureIds[index] = GlHelper.createTexture(photo);
            photo.recycle();
        }
    }

    /**
     * Both ends are inclusive, so an overlay ending at 0.5 still draws at exactly 0.5.
     */
    private boolean isActive(TimedOverlay item, float progress) {
        return item.getStart() <= progress && progress <= item.getEnd();
    }

    public void addText(String text) {
        if(text != null) {
            TimedOverlayClip clip = new TimedOverlayClip(text, "");
            addOverlay(clip, true);
        }
    }

    @Override
    public void onLayoutChanged(boolean first) {
        super.onLayoutChanged(first);
        // Recrops all three slots for the new view size from the cached bitmap sizes, without
        // decoding again.
        for (int i = 0; i < 3; i++) {
            computeFillRatio(viewWidth, viewHeight, textureWidths[i], textureHeights[i], i);
        }
        mainFilter.setSize((int) viewWidth, (int) viewHeight);
        TwoTextureBlendFilter blendFilter = (TwoTextureBlendFilter) mainFilter;
        // The bound pair is (0, 1) until the first advance, then (curIndex - 2, curIndex - 1).
        int bound = Math.max(curIndex - 2, 0);
        blendFilter.setSampleRects(textureCoords[bound % 3], textureCoords[(bound + 1) % 3]);
    }

    @Override
    public void addStickers(String[] stickers) {
        if (stickers != null) {
            for (int i = 0; i < stickers.length; i++) {
                TimedOverlayItem item = new TimedOverlayItem(stickers[i], 0);
                addOverlay(item, i == stickers.length - 1);
            }
        }
    }

    /**
     * Returns curIndex - 1: 0 right after resetSlides, then after each advance the later photo of
     * the bound pair.
     */
    public int getCurIndex() {
        return curIndex - 1;
    }

    public List<TimedOverlayItem> getStickerOverlays() {
        return MediaUtils.getStickerOverlays(overlays);
    }

    public List<TimedOverlayClip> getTextOverlays() {
        return MediaUtils.getTextOverlays(overlays);
    }

    @Override
    protected void onInit() {
        mainFilter = new TwoTextureBlendFilter();
        mainFilter.init();
        super.onInit();
        // Textures of an earlier GL context went with it, so none is deleted on this first load.
        Arrays.fill(textureIds, 0);
        resetSlides();
    }

    @Override
    protected void onDrawFrame() {
        GLES20.glViewport(0, 0, (int) viewWidth, (int) viewHeight);
        mainFilter.draw();
    }

    /**
     * Draws the timed overlays whose range holds the callback's current progress, then the
     * selection frame while editing but not during export.
     */
    @Override
    protected void onDraw() {
        GLES20.glViewport(0, 0, (int) viewWidth, (int) viewHeight);

        float progress = ((ProgressListener) callback).getProgress();
        for (BaseOverlay overlay : overlays) {
            if (overlay instanceof TimedOverlay && isActive((TimedOverlay) overlay, progress)) {
                overlay.draw();
            }
        }

        if (!isExporting && selectedOverlay != null) {
            if (selectedOverlay instanceof TextOverlay || selectedOverlay instanceof ImageOverlay) {
                drawSelection();
                callback.onOverlayMove(selectedOverlay);
            }
        }
    }

    @Override
    public void requestRender() {
        super.requestRender();
    }

    @Override
    public void setOperation(CollageLayout... params) {
        Log.d("CmGLSV", " setOperation: ");
        // Only a change in the second layout shows the busy layer, and the GL task hides it after
        // the filter takes all params, so params needs at least two entries.
        if (params[1] != operation) {
            callback.showBusyLayer();
            operation = params[1];
        }
        queueEvent(() -> {
            GlOverlay filter = mainFilter;
            if (filter != null) {
                filter.setOperations(params);

                ((ProgressListener) callback).requestUpdate();
                callback.hideBusyLayer();
            }
        });
    }

    public void setPhotoPaths(String[] paths) {
        photoPaths = paths;
    }

    /**
     * Alpha schedule: above 0.79 it is (p - 0.8) / 0.4, so 0.9 gives 0.25 and 1 gives 0.5; below
     * 0.21 it is 0.5 + p / 0.4, so 0.1 gives 0.75 and 0.2 gives 1. The fade spans the end of one
     * slide and the start of the next. The 0.5, 1 and 0 checks use exact equality, so callers must
     * send those exact values.
     */
    public void setProgress(float progress) {
        queueEvent(() -> {
            // at the midpoint the next pair of slides is bound and the following photo is preloaded
            if (progress == 0.5) {
                Logger.debug("CmGLSV", "BEFORE: curIndex:" + curIndex);
                // Advances until curIndex reaches the photo count. The pair bound is (curIndex -
                // 1, curIndex), the last two loaded; when curIndex is 1 this is the pair
                // resetSlides already bound.
                if (curIndex < photoPaths.length) {
                    if (curIndex >= 1) {
                        TwoTextureBlendFilter blendFilter = (TwoTextureBlendFilter) mainFilter;
                        blendFilter.setTextureIds(textureIds[(curIndex - 1) % 3], textureIds[curIndex % 3]);
                        blendFilter.setSampleRects(textureCoords[(curIndex - 1) % 3], textureCoords[(curIndex) % 3]);
                        blendFilter.setBlendAlpha(0f);
                    }

                    // The next photo goes into the third slot, which holds photo curIndex - 3 and
                    // is not bound. Example: curIndex 2 binds slots 1 and 2, then loads photo 3
                    // into slot 0.
                    curIndex++;
                    if (curIndex < photoPaths.length) {
                        loadTexture(photoPaths[curIndex], curIndex % 3);
                    }
                }
                Logger.debug("CmGLSV", "AFTER: curIndex:" + curIndex);
            } else if (progress > 0.79) {
                if (progress == 1) {
                    ((ProgressListener) callback).onIndexChanged(curIndex - 1);
                }

                // Once finishedCount equals the photo count, the last slide gets no fade-out.
                if (finishedCount == photoPaths.length) {
                    return;
                }

                TwoTextureBlendFilter blendFilter = (TwoTextureBlendFilter) mainFilter;
                blendFilter.setBlendAlpha((progress - 0.8f) / 0.4f);
                requestRender();

            } else if (progress < 0.21) {
                if (progress == 0) {
                    finishedCount++;
                }

                // The first slide's start, with finishedCount at 1, has no earlier slide, so it
                // gets no fade-in.
                if (finishedCount == 1) {
                    return;
                }

                TwoTextureBlendFilter blendFilter = (TwoTextureBlendFilter) mainFilter;
                blendFilter.setBlendAlpha(0.5f + progress / 0.4f);
                requestRender();
            }
        });
    }

    /**
     * Runs on the GL thread, as from onInit, and needs at least one entry in photoPaths.
     */
    public void resetSlides() {
        curIndex = 0;
        finishedCount = 0;
        int index = curIndex;
        loadTexture(photoPaths[index], index % 3);
        if (photoPaths.length > 1) {
            curIndex++;
            index = curIndex;
            loadTexture(photoPaths[index], index % 3);
        } else {
            curIndex++;
            textureIds[1] = textureIds[0];
            textureWidths[1] = textureWidths[0];
            textureHeights[1] = textureHeights[0];
            textureCoords[1].set(textureCoords[0]);
        }

        ((ProgressListener) callback).onIndexChanged(0);
        TwoTextureBlendFilter blendFilter = (TwoTextureBlendFilter) mainFilter;
        blendFilter.setTextureIds(textureIds[0], textureIds[1]);
        blendFilter.setSampleRects(textureCoords[0], textureCoords[1]);
        blendFilter.setBlendAlpha(0f);
    }
}
