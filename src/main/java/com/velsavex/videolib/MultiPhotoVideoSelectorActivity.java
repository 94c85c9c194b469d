/*
 * Empty subclass; opened for MODE_MULTI_PHOTO_VIDEO_SELECTOR and collage id 203.
 */
package com.velsavex.videolib;

public class MultiPhotoVideoSelectorActivity extends com.velsavex.corevideo.MultiPhotoVideoSelectorActivity {
}
