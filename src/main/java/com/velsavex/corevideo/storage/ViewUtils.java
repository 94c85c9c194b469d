/*
 * Helpers for collage views: one builds a border shape from a packed effect code, and one gives
 * the aspect ratio of a cell whose rectangle is given in fractions of the view.
 */
package com.velsavex.corevideo.storage;

import android.graphics.RectF;

import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corephoto.support.effect.EffectFactory;
import com.velsavex.corevideo.render2.CollageSurface;
import com.velsavex.corevideo.camera.CollageView;

import java.util.List;

public class ViewUtils {

    public static BorderShape createBorderShape(int effectIndex, float borderWidthRatio,
                                                float borderRadiusRatio) {
        BorderShape effect = null;
        // effectIndex packs type*100 + position, so 305 selects entry 5 of type 3; the cast needs
        // that entry to be a BorderShape.
        int type = effectIndex / 100;
        int index = effectIndex % 100;

        List<?> effects = EffectFactory.getEffects(type);
        effect = (BorderShape) effects.get(index);
        effect.setBorderWidth(borderWidthRatio);
        effect.setBorderRadius(borderRadiusRatio);

        return effect;
    }

    public static float getAspectRatio(CollageView collage, RectF rect) {
        // For example, a rect 0.5 wide and 0.25 tall in a 1000x800 view gives 500/200 = 2.5, and a
        // null rect gives 1.0.
        float rectRatio = rect != null ? (rect.width() * collage.getWidth()) / (rect.height() * collage.getHeight()) : 1.0f;
        // For a CollageSurface, the right and bottom edges stand in for width and height.
        return collage instanceof CollageSurface && rect != null
                ? (rect.right * (float) collage.getWidth()) / (rect.bottom * (float) collage
                .getHeight())
                : rectRatio;
    }
}
