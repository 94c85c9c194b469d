/*
 * Turns still images into short video files on new background threads. convertImage ignores items
 * already marked as video. It reuses a non-empty cached <imageId>.mp4 in the cache directory by
 * pointing the model at it, and otherwise runs an ImageVideoRecorder.
 */
package com.velsavex.corevideo.storage;

import android.content.Context;

import com.velsavex.corephoto.view.multiphotoselector.model.ImageModel;
import com.velsavex.corevideo.recorder.ImageVideoRecorder;
import com.xcsz.module.base.log.Logger;

import java.io.File;
import java.util.List;

public class PhotoToVideoUtils {

	private static void convertImage(Context context, ImageModel imageModel, int durationSeconds) {
		// mediaType 0 = image, 1 = video
		if(imageModel.mediaType == 0) {
			File outputFile = new File(context.getCacheDir(), imageModel.imageId + ".mp4");
			if(outputFile.exists() && outputFile.length() > 0) {
				imageModel.path = outputFile.getAbsolutePath();
				imageModel.mediaType = 1;
			}else {
				ImageVideoRecorder p2v = new ImageVideoRecorder(context, imageModel, durationSeconds);
				try {
					p2v.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// stop runs even when prepare throws, and failures are only printed, so the
					// listener is still called.
					p2v.stop();
					Logger.debug("P2VUtils", imageModel.toString());
				}
			}
		}
	}

	public static void convertAll(Context context, List<ImageModel> imageModels, OnCompleteListener listener) {
		new Thread(() -> {
			for(ImageModel imageModel : imageModels) {
				convertImage(context, imageModel, 3);
			}
			// Runs on the worker thread after every model has been tried, with three seconds per
			// image.
			listener.onComplete();
		}).start();
	}

	public static void convertAsync(Context context, ImageModel imageModel, int durationSeconds, OnCompleteListener listener) {
		new Thread(() -> {
			convertImage(context, imageModel, durationSeconds);
			listener.onComplete();
		}).start();
	}

	public interface OnCompleteListener {
		void onComplete();
	}
}
