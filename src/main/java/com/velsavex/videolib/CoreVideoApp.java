/*
 * Empty subclass; everything is inherited from corevideo's CoreVideoApp.
 */
package com.velsavex.videolib;

public class CoreVideoApp extends com.velsavex.corevideo.CoreVideoApp {
}
