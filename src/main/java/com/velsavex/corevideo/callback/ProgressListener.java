/*
 * Listener that is told when an index changes, reports a progress value and accepts redraw
 * requests.
 */
package com.velsavex.corevideo.callback;

import com.velsavex.corephoto.gl.callback.EditorCallback;

public interface ProgressListener extends EditorCallback {
    void requestUpdate();

    void onIndexChanged(int index);

    float getProgress();
}
