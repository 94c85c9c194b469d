/*
 * Keeps one application-wide helper that opens packaged assets and finds the output directory,
 * alongside static helpers that format durations and show a video's details in a dialog.
 * getInstance creates the singleton with double-checked locking on a volatile field and stores the
 * application context rather than the caller's. getCachedInstance just returns that field, so it
 * is null until getInstance has run once.
 */
package com.velsavex.corevideo.storage;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corephoto.view.AppAlertDialog;
import com.velsavex.corevideo.R;
import com.velsavex.corevideo.model.VideoClip;

import java.io.File;
import java.io.IOException;

public class VideoHelper {
	private static volatile VideoHelper instance;
	private Context context;

	private VideoHelper(Context context) {
		this.context = context;
	}

	public static VideoHelper getInstance(Context context) {
		if(instance == null) {
			synchronized (VideoHelper.class) {
				if(instance == null) {
					instance = new VideoHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Formats as mm:ss and never folds minutes into hours; fractions of a second are dropped. For
	 * example, 754,000 ms gives "12:34" and 3,725,000 ms gives "62:05".
	 */
	public static String formatDuration(long durationMs) {
		long seconds = durationMs / 1000;
		long minute = seconds / 60;
		seconds = seconds % 60;
		String colon = ":";
		String value = "";
		if(minute < 10) {
			value += "0";
		}
		value += minute + colon;
		if(seconds < 10) {
			value += "0";
		}
		value += seconds;
		return value;
	}

	public static void showVideoInfo(Context context, File videoFile, StringBuilder stringBuilder) {
		// Nothing is shown for a null file or when no clip info can be read.
		if (videoFile != null) {
			VideoClip videoClip = MediaUtils.getVideoClip(context, videoFile.getAbsolutePath(), stringBuilder);
			if(videoClip != null) {
				String message = "Resolution: " + videoClip.width + "x" + videoClip.height + "\n"
						+ "Duration: " + VideoHelper.formatDuration(videoClip.durationMs) + "\n"
						+ "Size: " + AssetUtils.formatFileSize(videoFile.length()) + "\n"
						+ "Path: " + videoFile.getAbsoluteFile();
				AppAlertDialog alertDialog = new AppAlertDialog(context,
						context.getString(R.string.video_info), message, context.getString(
						android.R.string.ok));
				alertDialog.show();
			}
		}
	}

	public AssetFileDescriptor openAsset(String assetName) throws IOException {
		// openFd works only for assets stored uncompressed in the package; others throw an
		// IOException.
		return context.getAssets().openFd(assetName);
	}

	public static VideoHelper getCachedInstance() {return instance;}

	public File getCacheFile() {
		return FileNameUtil.getOutputDir(context);
	}
}
