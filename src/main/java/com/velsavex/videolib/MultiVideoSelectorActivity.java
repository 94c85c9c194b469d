/*
 * Empty subclass; opened for MODE_MULTI_VIDEO_SELECTOR and collage id 202.
 */
package com.velsavex.videolib;

public class MultiVideoSelectorActivity extends com.velsavex.corevideo.MultiVideoSelectorActivity {
}
