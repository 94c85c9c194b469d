package com.velsavex.corevideo.render2;

import android.content.Context;

import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.gl.view.SurfaceViewBase;

/**
 * The GL view of the media-preview capture screen; it draws what the base draws (its overlays).
 */
public class PreviewSurfaceView extends SurfaceViewBase {

    public PreviewSurfaceView(Context context, EditorCallback callback, StringBuilder log) {
        super(context, callback, log);
    }
}
