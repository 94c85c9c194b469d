/*
 * Stores the placement, appearance and timing of one overlay, and leaves draw() to subclasses;
 * GlOverlay turns these fields into its matrix and uniforms when it draws. Setters only store
 * values, with no range checks, so changes show on the next draw. Until a canvas size is set,
 * GlOverlay ignores position and size and fills the viewport.
 */
package com.velsavex.corephoto.gl.overlay.base;

/**
 * Placement state of an overlay on a canvas (normally the surface). x/y are the offset of the
 * overlay centre from the canvas centre in pixels, y down; rotation is in radians, clockwise on
 * screen. The drawn size is the base size times the scale. start/end are the visible window as
 * fractions 0..1 of the timeline.
 */
public abstract class BaseOverlay {

    protected float x, y;
    /**
     * These are zero until set; GlOverlay.init() fills both from the loaded bitmap when either is
     * still zero.
     */
    protected float baseWidth, baseHeight;
    /**
     * The drawn size is the base size times scale: a 200x100 base at 1.5 draws 300x150 px.
     */
    protected float scale = 1f;
    /**
     * Radians; GlOverlay negates the angle when converting it to degrees, because GL's rotation
     * runs counter-clockwise.
     */
    protected float rotation;
    /**
     * GlOverlay adds these to x and y when it places the quad.
     */
    protected float offsetX, offsetY;
    /**
     * GlOverlay applies these as a -1 scale after rotation, mirroring the image about its own
     * centre.
     */
    protected boolean flipHorizontal, flipVertical;
    /**
     * When false the drawing ignores rotation (full-frame filters).
     */
    protected boolean rotate = true;
    /**
     * Passed unchanged to shaders as uAlpha.
     */
    protected float alpha = 1f;
    /**
     * Opaque white; TextOverlay paints its text in this colour.
     */
    protected int color = 0xffffffff;
    protected float canvasWidth, canvasHeight;
    protected float positionWidth, positionHeight;
    protected boolean selected;
    protected int type;
    protected int drawMode;
    protected boolean square;
    protected float focusX, focusY, rawFocusX, rawFocusY;
    /**
     * The defaults span the whole timeline, 0..1.
     */
    protected float start = 0f, end = 1f;

    public abstract void draw();

    public float getPosX() {
        return x;
    }

    public float getPosY() {
        return y;
    }

    /**
     * Pixels from the canvas centre, y down; GlOverlay flips the sign of y for GL's y-up space.
     */
    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    public float getBaseHeight() {
        return baseHeight;
    }

    /**
     * Sets the base size only; the drawn size is still multiplied by scale.
     */
    public void setWidth(float width) {
        this.baseWidth = width;
    }

    public void setHeight(float height) {
        this.baseHeight = height;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public int getType() {
        return type;
    }

    public float getCanvasWidth() {
        return canvasWidth;
    }

    public float getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasWidth(float canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void setCanvasHeight(float canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    /**
     * Sets the canvas in which the x/y pixel offsets are measured.
     */
    public void setViewSize(float width, float height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    /**
     * Uses the surface size as the canvas, so positions are in surface pixels.
     */
    public void onSurfaceChanged(int width, int height) {
        setViewSize(width, height);
    }

    public void setPositionWidth(float positionWidth) {
        this.positionWidth = positionWidth;
    }

    public void setPositionHeight(float positionHeight) {
        this.positionHeight = positionHeight;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getFlipX() {
        return flipHorizontal;
    }

    public boolean getFlipY() {
        return flipVertical;
    }

    public void setFlipX(boolean flipX) {
        this.flipHorizontal = flipX;
    }

    public void setFlipY(boolean flipY) {
        this.flipVertical = flipY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    public void setFocusX(float focusX) {
        this.focusX = focusX;
    }

    public void setFocusY(float focusY) {
        this.focusY = focusY;
    }

    public void setRawFocusX(float rawFocusX) {
        this.rawFocusX = rawFocusX;
    }

    public void setRawFocusY(float rawFocusY) {
        this.rawFocusY = rawFocusY;
    }

    /**
     * Turns the overlay a quarter turn clockwise.
     */
    public void rotate() {
        // The remainder keeps the angle below 2π, so 3π/2 turns to 0 rather than 2π. Java's %
        // keeps the sign, so a negative angle stays negative: -π becomes -π/2.
        rotation = (float) ((rotation + Math.PI / 2) % (2 * Math.PI));
    }

    /**
     * Toggles the flag GlOverlay mirrors with; calling it twice restores the original orientation.
     */
    public void flipVertical() {
        flipVertical = !flipVertical;
    }

    public void flipHorizontal() {
        flipHorizontal = !flipHorizontal;
    }

    public float getStart() {
        return start;
    }

    public void setStart(float start) {
        this.start = start;
    }

    public float getEnd() {
        return end;
    }

    public void setEnd(float end) {
        this.end = end;
    }
}
