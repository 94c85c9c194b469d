package com.velsavex.corephoto.gl.op.layout.handler;

import com.velsavex.corephoto.gl.overlay.ReselectableOverlay;
import com.velsavex.corephoto.gl.overlay.base.GlOverlay;

/**
 * The draggable border handle of a collage layout, drawn as a solid white bar. Its select
 * callback fires on every tap; the surface that owns it turns its moves into new part rects.
 */
public class HandlerOverlay extends GlOverlay implements ReselectableOverlay {

    public HandlerOverlay() {
        setFillColor(0xffffffff);
    }
}
