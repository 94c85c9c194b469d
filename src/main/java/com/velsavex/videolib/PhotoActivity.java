/*
 * Empty subclass; GalleryActivity opens it for id 402.
 */
package com.velsavex.videolib;

public class PhotoActivity extends com.velsavex.corephoto.PhotoActivity {
}
