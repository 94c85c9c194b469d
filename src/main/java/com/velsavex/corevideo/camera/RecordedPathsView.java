/*
 * Camera record view that collects the output path of each finished recording. It can also drop
 * the most recent path from the list and delete its file.
 */
package com.velsavex.corevideo.camera;

import android.content.Context;
import android.view.View;

import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordedPathsView extends CameraRecordView {

    private List<String> videoPaths = new ArrayList<>();

    public RecordedPathsView(Context context, EditorCallback callback, View previewView) {
        super(context, callback, previewView);
    }

    @Override
    public void onStatusChanged(int status) {
        // status 4: a recording has been written
        if (status == 4) {
            Logger.log("CameraGLSV", "recorder.getOutputPath() " + recorder.getOutputPath());
            // The path is stored before the status reaches the callback, so the callback already
            // finds it in getVideoPaths().
            videoPaths.add(recorder.getOutputPath());
        }
        super.onStatusChanged(status);
    }

    public List<String> getVideoPaths() {
        // Returns the live list rather than a copy, so changes made through it affect what
        // deleteLastRecording removes.
        return videoPaths;
    }

    public void deleteLastRecording() {
        // On an empty list, remove(-1) throws IndexOutOfBoundsException; the path leaves the list
        // even when its file no longer exists.
        String path = videoPaths.remove(videoPaths.size() - 1);
        File file = new File(path);
        if (file.exists())
            file.delete();
    }
}
