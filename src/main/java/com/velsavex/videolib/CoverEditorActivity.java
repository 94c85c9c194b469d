/*
 * Empty subclass; HomeBaseActivity opens it for id 108.
 */
package com.velsavex.videolib;

public class CoverEditorActivity extends com.velsavex.corephoto.CoverEditorActivity {
}
