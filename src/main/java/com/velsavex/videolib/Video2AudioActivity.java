package com.velsavex.videolib;

/**
 * Declares no members; behaviour comes entirely from the corevideo Video2AudioActivity.
 */
public class Video2AudioActivity extends com.velsavex.corevideo.Video2AudioActivity {
}
