package com.velsavex.videolib.base;

/**
 * Declares no members; behaviour comes entirely from the corevideo BaseCaptureActivity.
 */
public class BaseCaptureActivity extends com.velsavex.corevideo.base.BaseCaptureActivity {
}
