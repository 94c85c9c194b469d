/*
 * Empty subclass; opened by collage and slideshow screens for id 204.
 */
package com.velsavex.videolib;

public class MusicSelectorActivity extends com.velsavex.corevideo.MusicSelectorActivity {
}
