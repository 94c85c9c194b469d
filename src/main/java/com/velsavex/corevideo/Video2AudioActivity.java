package com.velsavex.corevideo;

import com.velsavex.corevideo.base.BaseMediaActivity;

/**
 * All behaviour comes from BaseMediaActivity; nothing is overridden.
 */
public class Video2AudioActivity extends BaseMediaActivity {
}
