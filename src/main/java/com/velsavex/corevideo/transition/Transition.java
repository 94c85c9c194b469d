/*
 * Makes every transition a CollageLayout type; the interface declares nothing of its own.
 */
package com.velsavex.corevideo.transition;

import com.velsavex.corephoto.collage.layout.CollageLayout;

public interface Transition extends CollageLayout {


}
