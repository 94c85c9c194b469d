package com.velsavex.corephoto.collage.layout.template;

import android.graphics.RectF;

import com.velsavex.corephoto.gl.op.layout.PartLayout;

/**
 * A collage template of the template screen: its parts, and whether it is locked in the list.
 */
public class TemplateLayout extends PartLayout {

    protected boolean locked;

    public TemplateLayout(String name, RectF... parts) {
        super(name, parts);
    }

    public int getNumOfParts() {
        return parts.length;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
