/*
 * Empty subclass; opened for home id 302 and collage id 206.
 */
package com.velsavex.videolib;

public class SplashScreen extends com.velsavex.corevideo.SplashScreen {
}
