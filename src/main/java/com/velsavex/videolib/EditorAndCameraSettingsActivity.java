/*
 * Empty subclass; HomeBaseActivity opens it for id 304.
 */
package com.velsavex.videolib;

public class EditorAndCameraSettingsActivity extends com.velsavex.corephoto.EditorAndCameraSettingsActivity {
}
