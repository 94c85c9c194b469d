/*
 * Empty subclass; HomeBaseActivity opens it for id 107.
 */
package com.velsavex.videolib;

public class PhotoCropActivity extends com.velsavex.corephoto.PhotoCropActivity {
}
