package com.velsavex.videolib;

/**
 * Declares no members; behaviour comes entirely from the corevideo CollageTemplateActivity.
 */
public class CollageTemplateActivity extends com.velsavex.corevideo.CollageTemplateActivity {
}
