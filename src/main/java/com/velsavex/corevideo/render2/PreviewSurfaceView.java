package com.velsavex.corevideo.render2;

import android.content.Context;
import android.widget.FrameLayout;

import com.velsavex.corephoto.gl.callback.EditorCallback;

/**
 * The preview frame of the media-preview capture screen: the helper fits it to the editor's ratio
 * and the camera view shows itself inside it.
 */
public class PreviewSurfaceView extends FrameLayout {

    public PreviewSurfaceView(Context context, EditorCallback callback, StringBuilder log) {
        super(context);
    }
}
