/*
 * Empty subclass; every media and collage screen here resolves id 101 to it.
 */
package com.velsavex.videolib;

public class VideoGenerator extends com.velsavex.corevideo.VideoGenerator {
}
