package com.velsavex.corephoto.support;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.effect.ratio.RatioEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter and ratio lists of the editors, and the fitting of a view to a ratio.
 */
public class EffectsHelper {

    /**
     * The colour filters; index 0 is "no filter". INTENT_EFFECT_INDEX and OverlayItem's effect
     * index point into this list. Every call site passes false for both flags, whose meaning is
     * not known; the list is the same for any value.
     */
    public static List<CollageLayout> loadEffects(boolean flag1, boolean flag2) {
        List<CollageLayout> effects = new ArrayList<>();
        effects.add(new ColorEffect("None", 0xFFDDDDDD, null));
        effects.add(new ColorEffect("Gray", 0xFF888888,
                "texel = vec3(dot(texel, vec3(0.299, 0.587, 0.114)));"));
        effects.add(new ColorEffect("Sepia", 0xFFA0825A,
                "texel = min(vec3(dot(texel, vec3(0.393, 0.769, 0.189)), dot(texel, vec3(0.349, 0.686, 0.168)),"
                        + " dot(texel, vec3(0.272, 0.534, 0.131))), vec3(1.0));"));
        effects.add(new ColorEffect("Invert", 0xFF222222, "texel = vec3(1.0) - texel;"));
        effects.add(new ColorEffect("Warm", 0xFFE8A860, "texel = clamp(texel * vec3(1.1, 1.0, 0.85), 0.0, 1.0);"));
        effects.add(new ColorEffect("Cool", 0xFF6C9CE0, "texel = clamp(texel * vec3(0.85, 1.0, 1.15), 0.0, 1.0);"));
        effects.add(new ColorEffect("Contrast", 0xFF404040, "texel = clamp((texel - 0.5) * 1.4 + 0.5, 0.0, 1.0);"));
        effects.add(new ColorEffect("Bright", 0xFFF4F0D8, "texel = clamp(texel + 0.12, 0.0, 1.0);"));
        effects.add(new ColorEffect("Fade", 0xFFB4B0A8, "texel = mix(texel, vec3(0.5), 0.25);"));
        effects.add(new ColorEffect("Vignette", 0xFF5A4646,
                "texel *= 1.0 - smoothstep(0.3, 0.75, distance(textureCoordinate, vec2(0.5)));"));
        return effects;
    }

    /**
     * Sizes the view to the largest box of width / height = whRatio inside the container: a
     * 1080x1200 container and ratio 16:9 give 1080x607.
     */
    public static void fitRatio(ViewGroup container, float whRatio, View view) {
        int w = container.getWidth();
        int h = container.getHeight();
        if ((float) w / h > whRatio) {
            w = (int) (h * whRatio);
        } else {
            h = (int) (w / whRatio);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = w;
        params.height = h;
        view.setLayoutParams(params);
    }

    public static List<CollageLayout> getRatios() {
        List<CollageLayout> ratios = new ArrayList<>();
        ratios.add(new RatioEffect(1, 1));
        ratios.add(new RatioEffect(4, 5));
        ratios.add(new RatioEffect(16, 9));
        ratios.add(new RatioEffect(9, 16));
        ratios.add(new RatioEffect(3, 4));
        ratios.add(new RatioEffect(4, 3));
        return ratios;
    }

    /**
     * A filter: its main code changes texel; its icon is a swatch of its colour.
     */
    private static class ColorEffect implements CollageLayout {

        private static final int THUMBNAIL_SIZE = 96;

        private final String name;
        private final int color;
        private final String mainShader;
        private Bitmap thumbnail;

        ColorEffect(String name, int color, String mainShader) {
            this.name = name;
            this.color = color;
            this.mainShader = mainShader;
        }

        @Override
        public String getMainShader() {
            return mainShader;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Bitmap getThumbnail() {
            if (thumbnail == null) {
                thumbnail = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
                thumbnail.eraseColor(color);
            }
            return thumbnail;
        }
    }
}
