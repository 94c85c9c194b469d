/*
 * Empty subclass; GalleryActivity opens it for MODE_VIDEO_PLAYER.
 */
package com.velsavex.videolib;

public class VideoPlayerActivity extends com.velsavex.corevideo.VideoPlayerActivity {
}
