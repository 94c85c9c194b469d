/*
 * Keeps one MediaItem overlay per layout part in parts, whose size follows the layout's part
 * count, and draws each part in its own GL viewport and scissor box on every frame. Setters mark
 * partsDirty. The next drawFrame reads and clears that flag and reloads every part's texture at
 * its current pixel size, while glReady records which overlays have built GL objects in the
 * current context. getVideoParts turns the parts into VideoPart records using the same content
 * rects shown on screen, and touches go to texts and stickers before parts.
 */
package com.velsavex.corevideo.render2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.gl.collage.mask.shape.MaskRenderer;
import com.velsavex.corephoto.gl.op.effect.background.BackgroundOp;
import com.velsavex.corephoto.gl.op.layout.PartLayout;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.surface.ViewportHolder;
import com.velsavex.corephoto.gl.touch.OverlayTouchDetector;
import com.velsavex.corephoto.gl.view.SurfaceViewBase;
import com.velsavex.corephoto.render.overlay.picture.PictureOverlay;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.camera.CollageView;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.model.VideoPart;
import com.velsavex.corevideo.overlay.MediaItem;
import com.velsavex.corevideo.overlay.VideoOverlay;
import com.velsavex.corevideo.storage.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collage editor surface. Each part of the layout holds one MediaItem overlay (a photo or the
 * thumbnail of a video), drawn into the part's rect minus the border; empty parts are grey. Texts
 * and stickers are the base overlays and are drawn on top by the base.
 */
public class CollageSurface extends SurfaceViewBase implements CollageView, ViewportHolder {

    /**
     * Fill for a part with no media; it is cleared inside that part's scissor box only.
     */
    private static final int EMPTY_PART_COLOR = Color.GRAY;

    /**
     * A part's index in this list is its place in the layout: part i is drawn in
     * getLayout().getBounds(i). getOverlays returns this same list object.
     */
    protected final List<BaseOverlay> parts = new ArrayList<>();
    private CollageLayout layout;
    /**
     * Fraction of the shorter view side; getContentRect turns it into insets.
     */
    private float borderWidth;
    private float borderRadius;
    private int bgColor = Color.WHITE;
    private VideoOverlay bgOverlay;
    /**
     * Set by the setters, read and cleared by drawFrame; volatile so that a set made outside the
     * drawing thread is seen by the next frame.
     */
    private volatile boolean partsDirty = true;
    /**
     * Overlays whose init has run in the current GL context; onInit clears it when a new context
     * is built.
     */
    private final List<BaseOverlay> glReady = new ArrayList<>();

    public CollageSurface(Context context, EditorCallback callback, StringBuilder log) {
        super(context, callback, log);
    }

    /**
     * A fresh part with an empty path and its slot as index. Subclasses may override this, but
     * drawFrame and the counters still cast each part to MediaItem, and drawing casts it to
     * PictureOverlay.
     */
    protected BaseOverlay createPart(int index) {
        return new VideoOverlay(getContext(), "", 0, index);
    }

    /**
     * Grows by creating parts at the end and shrinks by dropping the last ones, so the remaining
     * parts keep their media: going from 3 parts to 5 adds slots 3 and 4, and going from 5 to 3
     * drops slots 4 and 3.
     */
    private void ensureParts(int count) {
        while (parts.size() < count) {
            parts.add(createPart(parts.size()));
        }
        while (parts.size() > count) {
            parts.remove(parts.size() - 1);
        }
    }

    /**
     * Sets only the media path and kind; callers mark the parts dirty so the next frame loads the
     * texture.
     */
    protected void setMedia(BaseOverlay part, String path, boolean isVideo) {
        ((VideoOverlay) part).setVideo(isVideo);
        ((VideoOverlay) part).setPath(path);
        // A video shows its thumbnail, set by its load; a photo shows itself.
        if (!isVideo) {
            ((VideoOverlay) part).setImagePath(path);
        }
    }

    /**
     * The shown crop of the part's media, as fractions of the media.
     */
    protected RectF getSourceRect(BaseOverlay part) {
        return ((VideoOverlay) part).getRelativeRect();
    }

    public void setLayout(CollageLayout layout) {
        this.layout = layout;
        // The layout must be a TemplateLayout, and parts is resized to its part count.
        ensureParts(((TemplateLayout) layout).getNumOfParts());
        partsDirty = true;
    }

    public void setDrawOnDemand(boolean onDemand) {
        // In dirty-only mode, a frame is drawn only after requestRender, as invalidateLayout calls
        // it.
        setRenderMode(onDemand ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
    }

    public void invalidateLayout() {
        partsDirty = true;
        requestRender();
    }

    /**
     * The part rect minus half the border on each side (borderWidth is a fraction of the shorter
     * view side). A shape-mask layout keeps the whole rect: its shapes carry the border.
     */
    private RectF getContentRect(int index) {
        // Bounds of part index as fractions of the view, with the origin at the top left.
        RectF r = getLayout().getBounds(index);
        if (layout instanceof MaskRenderer) {
            return r;
        }
        // Gives equal pixel insets on both axes: borderWidth 0.02 on a 1000x500 view gives inset
        // 0.01, insetX 0.01*500/1000 = 0.005 (5 px) and insetY 0.01 (5 px).
        float inset = borderWidth / 2;
        float insetX = viewWidth > viewHeight ? inset * viewHeight / viewWidth : inset;
        float insetY = viewHeight > viewWidth ? inset * viewWidth / viewHeight : inset;
        r.inset(insetX, insetY);
        return r;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // A new GL context: every part builds its GL objects again.
        glReady.clear();
    }

    @Override
    public void onLayoutChanged(boolean first) {
        super.onLayoutChanged(first);
        // A new view size changes every part's pixel size, so the next frame reloads the textures.
        partsDirty = true;
    }

    /**
     * init runs once per overlay in each GL context, and load runs only when reload is set, at the
     * given pixel size.
     */
    private void prepare(PictureOverlay overlay, int width, int height, boolean reload) {
        if (!glReady.contains(overlay)) {
            overlay.init();
            glReady.add(overlay);
        }
        if (reload) {
            overlay.load(width, height);
        }
    }

    @Override
    protected void drawFrame() {
        GLES20.glClearColor(Color.red(bgColor) / 255f, Color.green(bgColor) / 255f, Color.blue(bgColor) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int w = (int) viewWidth;
        int h = (int) viewHeight;
        // Taken once so that every part reloads in the same frame; clearing it before drawing
        // means a set made during drawing causes a reload on the next frame.
        boolean reload = partsDirty;
        partsDirty = false;
        // The background covers the whole view and is drawn before the parts, so it lies under
        // them.
        if (bgOverlay != null) {
            prepare(bgOverlay, w, h, reload);
            bgOverlay.draw();
        }
        // The scissor box limits an empty part's glClear to its own box; without it the clear
        // would wipe the whole view.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        for (int i = 0; i < parts.size(); i++) {
            RectF r = getContentRect(i);
            int x = (int) (r.left * w);
            // GL's viewport origin is at the bottom left while the layout's is at the top left:
            // r.bottom 0.75 with h 800 gives y = 0.25 * 800 = 200.
            int y = (int) ((1 - r.bottom) * h);
            int pw = (int) (r.width() * w);
            int ph = (int) (r.height() * h);
            GLES20.glViewport(x, y, pw, ph);
            GLES20.glScissor(x, y, pw, ph);
            BaseOverlay part = parts.get(i);
            // A part without media gets the grey fill instead of a draw.
            if (((MediaItem) part).hasSource()) {
                prepare((PictureOverlay) part, pw, ph, reload);
                part.draw();
            } else {
                GLES20.glClearColor(Color.red(EMPTY_PART_COLOR) / 255f, Color.green(EMPTY_PART_COLOR) / 255f,
                        Color.blue(EMPTY_PART_COLOR) / 255f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        // Restores the full view so that anything drawn after this method covers the whole
        // surface.
        GLES20.glViewport(0, 0, w, h);
    }

    /**
     * Texts and stickers lie on top, so they are hit first; else the part under the point.
     */
    @Override
    public BaseOverlay findOverlay(List<BaseOverlay> list, OverlayTouchDetector.TouchPoint info) {
        // super searches the texts and stickers in list first.
        BaseOverlay overlay = super.findOverlay(list, info);
        if (overlay != null) {
            return overlay;
        }
        // Converts the touch point to fractions of the view for the layout test.
        float x = info.getX() / viewWidth;
        float y = info.getY() / viewHeight;
        for (int i = 0; i < parts.size(); i++) {
            if (getLayout().contains(i, x, y)) {
                return parts.get(i);
            }
        }
        return null;
    }

    @Override
    public void addOperation(CollageLayout op, int color) {
        // The colour is kept for either kind of operation and fills the view under everything.
        bgColor = color;
        if (op instanceof BackgroundOp) {
            BackgroundOp bgOp = (BackgroundOp) op;
            // A separate overlay with index -1 that is kept outside parts, so findOverlay never
            // returns it and getVideoParts never exports it.
            VideoOverlay bg = new VideoOverlay(getContext(), "", 0, -1);
            bg.setVideo(bgOp.isVideo());
            // Only the first path of the operation is used.
            bg.setPath(bgOp.getPaths()[0]);
            if (!bgOp.isVideo()) {
                bg.setImagePath(bgOp.getPaths()[0]);
            }
            bgOverlay = bg;
            // Marks a reload so the new background is prepared at view size on the next frame.
            partsDirty = true;
        } else {
            // Any other operation removes the background media and leaves bgColor as set above.
            bgOverlay = null;
        }
        requestRender();
    }

    /**
     * The first media of the editor: one video per part, null entries leave the part empty.
     */
    @Override
    public void setAudioPaths(String... audios) {
        // Also sets the part count to the number of paths; a later setLayout resizes it again.
        ensureParts(audios.length);
        for (int i = 0; i < audios.length; i++) {
            // A null entry keeps whatever media the slot already had.
            if (audios[i] != null) {
                setMedia(parts.get(i), audios[i], true);
            }
        }
        partsDirty = true;
    }

    /**
     * The paths of the video parts, whose sound can serve as the collage audio.
     */
    @Override
    public String[] getAudioPaths() {
        // Only video parts with a non-null path are included, so the result can be shorter than
        // parts.
        List<String> paths = new ArrayList<>();
        for (BaseOverlay part : parts) {
            MediaItem item = (MediaItem) part;
            if (item.isVideo() && item.getPath() != null) {
                paths.add(item.getPath());
            }
        }
        return paths.toArray(new String[0]);
    }

    @Override
    public List<VideoPart> getVideoParts() {
        ArrayList<VideoPart> videoParts = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            MediaItem item = (MediaItem) parts.get(i);
            // Uses the same inset rect as the screen, so export places each part where the editor
            // showed it.
            RectF dst = getContentRect(i);
            // borderRect is a separate copy of dst so the two rects do not share one object, and
            // the border flag is always false here.
            VideoPart videoPart = new VideoPart(i, item.getPath(), item.isVideo(), item.isEnabled(), item.getVolume(),
                    dst, new RectF(dst), getSourceRect(parts.get(i)), false);
            videoPart.setTrimStart(item.getTrimStart());
            // getDuration is in ms, and the 1000L widens to long before the multiply so long
            // lengths do not overflow int: 90,000 ms gives 90,000,000 us.
            videoPart.setDurationUs(item.getDuration() * 1000L);
            videoParts.add(videoPart);
        }
        return videoParts;
    }

    @Override
    public PartLayout getLayout() {
        // The layout must also be a PartLayout, besides the TemplateLayout that setLayout needs.
        return (PartLayout) layout;
    }

    @Override
    public int getNumOfEmpty() {
        int count = 0;
        for (BaseOverlay part : parts) {
            // hasSource decides emptiness both here and in drawFrame, so this count matches the
            // grey parts.
            if (!((MediaItem) part).hasSource()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getNumOfVideos() {
        int count = 0;
        for (BaseOverlay part : parts) {
            // A part counts only when it is a video and also has media.
            if (((MediaItem) part).isVideo() && ((MediaItem) part).hasSource()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public List<BaseOverlay> getOverlays() {
        return parts;
    }

    @Override
    public void addTextOverlay(String text) {
        // The new text is selected.
        addTextOverlay(text, true);
    }

    @Override
    public void addTextOverlay(String text, boolean select) {
        if (text != null) {
            // A null text adds nothing.
            addOverlay(new TimedOverlayClip(text, ""), select);
        }
    }

    @Override
    public void addStickers(String[] paths) {
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                // Only the last sticker of a batch is selected.
                addOverlay(new TimedOverlayItem(paths[i], 0), i == paths.length - 1);
            }
        }
    }

    /**
     * Fills the empty parts in order; models beyond them are dropped.
     */
    @Override
    public void addImages(List<ImageModel> images) {
        int next = 0;
        for (ImageModel image : images) {
            // next only moves forward, so any filled part, including one just filled, is skipped
            // for the next image.
            while (next < parts.size() && ((MediaItem) parts.get(next)).hasSource()) {
                next++;
            }
            // Every part is full, so the remaining images are not added.
            if (next == parts.size()) {
                break;
            }
            setMedia(parts.get(next), image.path, image.mediaType == 1);
        }
        // Marks a reload and requests a frame even when no image was placed.
        invalidateLayout();
    }

    /**
     * Puts the media into the selected part, else into the first empty one.
     */
    @Override
    public void addMedia(String path, boolean isVideo) {
        // A selected text or sticker is not in parts, so the search falls through to the first
        // empty part.
        BaseOverlay target = parts.contains(selectedOverlay) ? selectedOverlay : null;
        for (int i = 0; target == null && i < parts.size(); i++) {
            if (!((MediaItem) parts.get(i)).hasSource()) {
                target = parts.get(i);
            }
        }
        // With no selected part and no empty part, the media is not placed.
        if (target != null) {
            setMedia(target, path, isVideo);
            invalidateLayout();
        }
    }

    @Override
    public void swapOverlays(int from, int to) {
        // Swaps places in the list while the layout bounds stay with the slot, so each media moves
        // to the other rect; both items then get their new slot as index.
        Collections.swap(parts, from, to);
        ((MediaItem) parts.get(from)).setIndex(from);
        ((MediaItem) parts.get(to)).setIndex(to);
        invalidateLayout();
    }

    @Override
    public float getBorderRadius() {
        return borderRadius;
    }

    @Override
    public void setBorderRadius(float radius) {
        // Only stored; unlike borderWidth, it does not mark the parts for reload.
        borderRadius = radius;
    }

    @Override
    public float getBorderWidth() {
        return borderWidth;
    }

    @Override
    public void setBorderWidth(float width) {
        borderWidth = width;
        // The content rects change with the border, so the textures are reloaded at the new size.
        partsDirty = true;
    }

    /**
     * True while nothing has been added: no part media, no text, no sticker.
     */
    @Override
    public boolean isEmpty() {
        // overlays is the base's list of texts and stickers, separate from parts.
        return getNumOfEmpty() == parts.size() && overlays.isEmpty();
    }

    @Override
    public List<TimedOverlayClip> getTextOverlays() {
        // Filtered from the base overlay list, not from parts.
        return MediaUtils.getTextOverlays(overlays);
    }

    @Override
    public List<TimedOverlayItem> getStickerOverlays() {
        return MediaUtils.getStickerOverlays(overlays);
    }

    @Override
    public void clearOverlays() {
        // Removes texts and stickers only; the media in the parts stays.
        overlays.clear();
        requestRender();
    }

    /**
     * The selected part (else part 0) as left, top, width and height fractions of the view.
     */
    @Override
    public RectF getViewPort() {
        int index = parts.indexOf(selectedOverlay);
        // When nothing is selected, or the selection is not a part, part 0 is used.
        RectF r = getLayout().getBounds(index < 0 ? 0 : index);
        // right and bottom of the result hold width and height, not edges: bounds 0.5, 0, 1, 0.5
        // give 0.5, 0, 0.5, 0.5.
        return new RectF(r.left, r.top, r.width(), r.height());
    }
}
