/*
 * Empty subclass; HomeActivity opens it for VIDEO_MODE_SLIDESHOW, inheriting all slideshow
 * behaviour.
 */
package com.velsavex.photoslideshow;

import com.velsavex.videolib.SlideshowMediaActivity;

public class Photo2VideoActivity extends SlideshowMediaActivity {
}
