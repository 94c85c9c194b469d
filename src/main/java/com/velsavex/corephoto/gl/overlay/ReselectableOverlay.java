package com.velsavex.corephoto.gl.overlay;

/**
 * Marks an overlay whose select callback fires on every tap, not only when the selection changes.
 */
public interface ReselectableOverlay {
}
