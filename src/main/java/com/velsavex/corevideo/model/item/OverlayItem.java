/*
 * Copies an editor overlay's placement, timing and look into a flat Parcelable, so that export can
 * redraw it without the editor objects. The constructor reads everything once, so later edits to
 * the overlay do not reach the snapshot, and the getters only read. The Parcel constructor and
 * writeToParcel move the same eighteen fields in the same order, so any new field has to be added
 * to both at the same position.
 */
package com.velsavex.corevideo.model.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavex.corephoto.gl.overlay.TextOverlay;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.overlay.base.GlOverlay;

/**
 * Snapshot of an editor overlay for export. centerX/centerY are the offset of the overlay centre
 * from the canvas centre, in canvas pixels; width/height are the overlay's own size before
 * scaling; start/end time are fractions 0..1 of the output. For a text overlay the path holds
 * its text.
 */
public class OverlayItem implements Parcelable {
    private String path;
    private float startTime, endTime;
    private float centerX, centerY;
    /**
     * Canvas size at snapshot time: the pixel space that centerX/centerY and width/height are
     * measured in.
     */
    private float canvasWidth, canvasHeight;
    private float width, height;
    private float scale;
    private float rotation;
    private boolean flipX, flipY;
    private float alpha;
    private int color;
    /**
     * Overlay kind code, copied from BaseOverlay.getType.
     */
    private int type;
    private float cornerRadius;
    /**
     * Index into EffectsHelper.loadEffects; the editor's filter choice is kept as the overlay mode.
     */
    private int effectIndex;

    public OverlayItem(BaseOverlay overlay) {
        // A text overlay stores its text in path, and any other overlay must be a GlOverlay and
        // stores its file path.
        path = overlay instanceof TextOverlay ? ((TextOverlay) overlay).getText() : ((GlOverlay) overlay).getPath();
        startTime = overlay.getStart();
        endTime = overlay.getEnd();
        centerX = overlay.getPosX();
        centerY = overlay.getPosY();
        canvasWidth = overlay.getCanvasWidth();
        canvasHeight = overlay.getCanvasHeight();
        width = overlay.getBaseWidth();
        height = overlay.getBaseHeight();
        scale = overlay.getScale();
        rotation = overlay.getRotation();
        flipX = overlay.getFlipX();
        flipY = overlay.getFlipY();
        alpha = overlay.getAlpha();
        color = overlay.getColor();
        type = overlay.getType();
        // These two reads cast every overlay to GlOverlay, text overlays included, so the argument
        // must be a GlOverlay or the cast throws ClassCastException.
        cornerRadius = ((GlOverlay) overlay).getCornerRadius();
        effectIndex = ((GlOverlay) overlay).getMode();
    }

    /**
     * Reads in exactly the order writeToParcel writes: path, the two times, centre, canvas size,
     * base size, scale, rotation, the flips, alpha, color, type, corner radius and effect index.
     */
    protected OverlayItem(Parcel in) {
        path = in.readString();
        startTime = in.readFloat();
        endTime = in.readFloat();
        centerX = in.readFloat();
        centerY = in.readFloat();
        canvasWidth = in.readFloat();
        canvasHeight = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        scale = in.readFloat();
        rotation = in.readFloat();
        // Each flag is one byte, and any nonzero byte means true.
        flipX = in.readByte() != 0;
        flipY = in.readByte() != 0;
        alpha = in.readFloat();
        color = in.readInt();
        type = in.readInt();
        cornerRadius = in.readFloat();
        effectIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null path is written and read back as null by the Parcel string methods.
        dest.writeString(path);
        dest.writeFloat(startTime);
        dest.writeFloat(endTime);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(canvasWidth);
        dest.writeFloat(canvasHeight);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(scale);
        dest.writeFloat(rotation);
        dest.writeByte((byte) (flipX ? 1 : 0));
        dest.writeByte((byte) (flipY ? 1 : 0));
        dest.writeFloat(alpha);
        dest.writeInt(color);
        dest.writeInt(type);
        dest.writeFloat(cornerRadius);
        dest.writeInt(effectIndex);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Parcelable needs this to rebuild snapshots, one per createFromParcel call.
     */
    public static final Creator<OverlayItem> CREATOR = new Creator<OverlayItem>() {
        @Override
        public OverlayItem createFromParcel(Parcel in) {
            return new OverlayItem(in);
        }

        @Override
        public OverlayItem[] newArray(int size) {
            return new OverlayItem[size];
        }
    };

    public String getPath() {
        return path;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    /**
     * An offset from the canvas centre, not an absolute position: 0 on both axes means centred.
     */
    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getCanvasWidth() {
        return canvasWidth;
    }

    public float getCanvasHeight() {
        return canvasHeight;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean getFlipX() {
        return flipX;
    }

    public boolean getFlipY() {
        return flipY;
    }

    public float getAlpha() {
        return alpha;
    }

    public int getColor() {
        return color;
    }

    public int getType() {
        return type;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public int getEffectIndex() {
        return effectIndex;
    }
}
