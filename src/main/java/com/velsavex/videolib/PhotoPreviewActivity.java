/*
 * Empty subclass; MultiPhotoSelectorActivity opens it for id 4.
 */
package com.velsavex.videolib;

public class PhotoPreviewActivity extends com.velsavex.corephoto.PhotoPreviewActivity {
}
