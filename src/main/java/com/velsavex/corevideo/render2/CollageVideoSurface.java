package com.velsavex.corevideo.render2;

import android.content.Context;
import android.graphics.RectF;

import com.velsavex.corephoto.collage.layout.template.curve.CurveLayout;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corevideo.overlay.VideoClipOverlay;

/**
 * Collage surface for curve layouts; its parts are framed VideoClipOverlays.
 */
public class CollageVideoSurface extends CollageSurface {

    public CollageVideoSurface(Context context, EditorCallback callback, StringBuilder log) {
        super(context, callback, log);
    }

    @Override
    protected BaseOverlay createPart(int index) {
        return new VideoClipOverlay(getContext(), "", 0, index);
    }

    @Override
    protected void setMedia(BaseOverlay part, String path, boolean isVideo) {
        ((VideoClipOverlay) part).setVideo(isVideo);
        ((VideoClipOverlay) part).setPath(path);
        if (!isVideo) {
            ((VideoClipOverlay) part).setImagePath(path);
        }
    }

    @Override
    protected RectF getSourceRect(BaseOverlay part) {
        return ((VideoClipOverlay) part).getRelativeRect();
    }

    /**
     * firstTime is true when the surface (re)appears and false on a pick; the parts keep their
     * media either way.
     */
    public void setLayout(CurveLayout layout, boolean firstTime) {
        setLayout(layout);
        invalidateLayout();
    }
}
