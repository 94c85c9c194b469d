package com.velsavex.corephoto.gl.touch;

/**
 * Touch types of the overlay surfaces: the point of a tap and the listener that picks the overlay
 * under it.
 */
public final class OverlayTouchDetector {

    public interface Listener<T> {
        T selectOverlay(TouchPoint touchPoint);
    }

    /**
     * A touch position in view pixels, origin at the top left.
     */
    public static class TouchPoint {
        private final float x;
        private final float y;

        public TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
