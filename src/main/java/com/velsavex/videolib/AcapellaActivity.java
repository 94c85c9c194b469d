/*
 * Empty subclass of corevideo's AcapellaActivity; the collage video activities open it for id 207.
 */
package com.velsavex.videolib;

public class AcapellaActivity extends com.velsavex.corevideo.AcapellaActivity {
}
