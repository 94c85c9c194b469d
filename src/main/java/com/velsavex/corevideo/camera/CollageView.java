/*
 * Contract for a collage editing view. It covers applying a layout with a colour, audio paths,
 * video parts and layout queries, counts of empty slots and videos, adding and reordering text,
 * sticker, image and media overlays, clearing selection, and border radius and width. It also
 * exposes the view's size and a redraw request.
 */
package com.velsavex.corevideo.camera;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.op.layout.PartLayout;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.filter.TimedOverlayClip;
import com.velsavex.corevideo.filter.TimedOverlayItem;
import com.velsavex.corevideo.model.VideoPart;

import java.util.List;

public interface CollageView {

    void addOperation(CollageLayout op, int color);

    void setAudioPaths(String... audios);

    String[] getAudioPaths();

    List<VideoPart> getVideoParts();

    PartLayout getLayout();

    int getNumOfEmpty();

    int getNumOfVideos();

    List<BaseOverlay> getOverlays();

    void addTextOverlay(String text);

    void addTextOverlay(String text, boolean select);

    void addStickers(String[] paths);

    void addImages(List<ImageModel> images);

    void addMedia(String path, boolean isVideo);

    void clearSelection();

    void swapOverlays(int from, int to);

    float getBorderRadius();

    void setBorderRadius(float radius);

    float getBorderWidth();

    void setBorderWidth(float width);

    boolean isEmpty();

    List<TimedOverlayClip> getTextOverlays();

    List<TimedOverlayItem> getStickerOverlays();

    int getWidth();

    int getHeight();

    void requestRender();

    void clearOverlays();
}
