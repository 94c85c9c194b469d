/*
 * Builds and runs the collage editing screen. setCollageContent reads the intent, keeps the
 * layouts whose part count matches the photos, and wires the image view, the layout thumbnails,
 * the colour swatches, two seek bars and three buttons. Every edit changes shared state (paths,
 * layoutIndex, bgColor, borderWidth, borderRadius) and then calls update, which renders a new
 * bitmap from scratch. Decoded photos are cached by path in photos. setCollageContent must run
 * before update or onActivityResult, since it sets collageIv, and the activity has to forward its
 * picker results to onActivityResult.
 */
package com.velsavex.corephoto.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.base.BaseEditorActivity;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corephoto.gl.collage.mask.shape.MaskRenderer;
import com.velsavex.corephoto.support.BitmapUtils;
import com.xcsz.module.base.ui.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared logic of the photo collage editors; each subclass gives its family of layouts. The
 * photos (INTENT_PATHS) sit in the parts of a layout, part i showing photo i (the photos repeat
 * when the layout has more parts). Opened from a template (INTENT_NUM_OF_PARTS,
 * INTENT_TEMPLATE_INDEX) it asks the photo picker for one photo per part. The collage is drawn on
 * a square bitmap: the background colour, then each part's shape filled with its photo, centre
 * cropped; the border width (0..0.1) and the corner radius (0..0.5) are fractions of the side, as
 * in the video collage. A tap selects a part; Swap swaps it with the next part tapped, Replace
 * picks a new photo for it; Save writes the collage as a JPEG to the output folder.
 */
public abstract class CollageEditorHelper extends BaseEditorHelper {
    /**
     * Request codes that let onActivityResult tell the multiple-photo pick apart from the
     * single-photo replace.
     */
    private static final int REQUEST_FOR_PHOTOS = 1001;
    private static final int REQUEST_FOR_PHOTO = 1002;
    /**
     * Side in pixels of the square collage bitmap; every layout fraction is multiplied by it.
     */
    private static final int SIZE = 1080;
    /**
     * Fill used for a part whose path is null or whose photo did not decode.
     */
    private static final int EMPTY_PART_COLOR = Color.GRAY;
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    protected String[] paths;
    protected List<CollageLayout> layouts;
    protected int layoutIndex;
    protected int bgColor = Color.WHITE;
    protected float borderWidth;
    protected float borderRadius;
    /**
     * Index of the last part tapped. It is always read modulo paths.length, so with 3 photos part
     * 4 refers to photo 1.
     */
    private int selectedPart;
    /**
     * Set by the Swap button; the next tap on a part clears it and performs the swap.
     */
    private boolean swapping;
    /**
     * One decoded bitmap per path, kept for the life of the helper so that re-renders don't decode
     * again.
     */
    private final Map<String, Bitmap> photos = new HashMap<>();
    private ImageView collageIv;

    public CollageEditorHelper(BaseEditorActivity activity) {
        super(activity);
    }

    /**
     * The family's layouts for this many photos; those with one part per photo are offered, else all.
     */
    protected abstract List<CollageLayout> createLayouts(int numOfPhotos);

    /**
     * 201: the photo picker.
     */
    protected Class<?> getActivityClass(int id) {
        return null;
    }

    public void setCollageContent() {
        activity.setContentView(R.layout.activity_collage_editor);
        Intent intent = activity.getIntent();
        paths = intent.getStringArrayExtra("INTENT_PATHS");
        // Opened from a template: paths is an array of nulls sized by the part count (2 by
        // default). The parts render grey until the picker returns.
        if (paths == null) {
            paths = new String[intent.getIntExtra("INTENT_NUM_OF_PARTS", 2)];
            layoutIndex = intent.getIntExtra("INTENT_TEMPLATE_INDEX", 0);
            pickPhotos();
        }
        layouts = new ArrayList<>();
        // Each layout is cast to TemplateLayout, so every layout a subclass returns must be one.
        // Keeping only exact part-count matches offers just the layouts with one part per photo.
        for (CollageLayout layout : createLayouts(paths.length)) {
            if (((TemplateLayout) layout).getNumOfParts() == paths.length) {
                layouts.add(layout);
            }
        }
        // With no exact match, every layout is offered, and parts beyond the photo count reuse
        // photos modulo paths.length.
        if (layouts.isEmpty()) {
            layouts = createLayouts(paths.length);
        }

        collageIv = activity.findViewById(R.id.collage_iv);
        collageIv.setOnTouchListener((v, event) -> {
            // All touch events are consumed, but only the release point picks a part; a miss gives
            // -1, which onPartTap ignores.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onPartTap(findPart(event.getX(), event.getY()));
            }
            return true;
        });
        LinearLayout layoutsLl = activity.findViewById(R.id.collage_layouts_ll);
        for (int i = 0; i < layouts.size(); i++) {
            // A per-iteration copy, so that each thumbnail's lambda captures its own index.
            int index = i;
            ImageView thumb = new ImageView(activity);
            thumb.setImageBitmap(layouts.get(i).getThumbnail());
            thumb.setOnClickListener(v -> {
                layoutIndex = index;
                update();
            });
            layoutsLl.addView(thumb);
        }
        LinearLayout colorsLl = activity.findViewById(R.id.bg_colors_ll);
        for (int color : COLORS) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                bgColor = color;
                update();
            });
            // Zero width with weight 1 gives each swatch an equal share of the row.
            colorsLl.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves both bars, and any bar other than the width bar is treated
                // as the radius. Progress 50 gives a width of 0.05 or a radius of 0.25.
                if (seekBar.getId() == R.id.border_width_sb) {
                    borderWidth = progress / 1000f;
                } else {
                    borderRadius = progress / 200f;
                }
                update();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        ((SeekBar) activity.findViewById(R.id.border_width_sb)).setOnSeekBarChangeListener(barListener);
        ((SeekBar) activity.findViewById(R.id.border_radius_sb)).setOnSeekBarChangeListener(barListener);
        activity.findViewById(R.id.collage_swap_btn).setOnClickListener(v -> {
            swapping = true;
            ToastUtil.show(activity, activity.getString(R.string.collage_swap_hint));
        });
        activity.findViewById(R.id.collage_replace_btn).setOnClickListener(v -> pickPhoto());
        // Save renders a fresh bitmap rather than reading the one on screen.
        activity.findViewById(R.id.editor_save_btn).setOnClickListener(v -> activity.save(render()));
        update();
    }

    private void pickPhotos() {
        Intent intent = new Intent(activity, getActivityClass(201));
        intent.setAction("ACTION_MULTIPLE_PICK");
        // Equal minimum and maximum ask the picker for exactly one photo per part.
        intent.putExtra("INTENT_MULTIPLE_PICK_MIN_NUM", paths.length);
        intent.putExtra("INTENT_MULTIPLE_PICK_MAX_NUM", paths.length);
        activity.startActivityForResult(intent, REQUEST_FOR_PHOTOS);
    }

    private void pickPhoto() {
        Intent intent = new Intent(activity, getActivityClass(201));
        intent.setAction("ACTION_PICK");
        activity.startActivityForResult(intent, REQUEST_FOR_PHOTO);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel or missing data nothing changes, so a template-opened editor keeps its null
        // paths.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String[] picked = data.getStringArrayExtra("INTENT_PATHS");
            if (requestCode == REQUEST_FOR_PHOTOS) {
                // The picked array replaces paths outright; if its length differs from the part
                // count, render's modulo indexing covers the gap.
                paths = picked;
            } else if (requestCode == REQUEST_FOR_PHOTO) {
                // Replaces the photo that the selected part actually shows, using the same modulo
                // mapping as render.
                paths[selectedPart % paths.length] = picked[0];
            }
            update();
        }
    }

    private void onPartTap(int part) {
        if (part < 0) {
            return;
        }
        // Swaps the photos behind the selected part and the tapped part. With 2 photos, parts 0
        // and 3 swap paths[0] and paths[1]; two parts mapping to the same path leave paths
        // unchanged. The tapped part then becomes the selection.
        if (swapping) {
            swapping = false;
            String path = paths[selectedPart % paths.length];
            paths[selectedPart % paths.length] = paths[part % paths.length];
            paths[part % paths.length] = path;
            update();
        }
        selectedPart = part;
    }

    /**
     * The part under a point of the view, through the image's matrix; -1 outside every part.
     */
    private int findPart(float x, float y) {
        // The inverted image matrix maps view coordinates into drawable pixels. Dividing by the
        // intrinsic size then gives layout fractions: drawable point (540, 270) on the 1080 bitmap
        // becomes (0.5, 0.25).
        Matrix inverse = new Matrix();
        collageIv.getImageMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        Drawable drawable = collageIv.getDrawable();
        CollageLayout layout = layouts.get(layoutIndex);
        // Parts are tested in index order, and the first part containing the point wins.
        for (int i = 0; i < ((TemplateLayout) layout).getNumOfParts(); i++) {
            if (((TemplateLayout) layout).contains(i, point[0] / drawable.getIntrinsicWidth(),
                    point[1] / drawable.getIntrinsicHeight())) {
                return i;
            }
        }
        return -1;
    }

    private void update() {
        collageIv.setImageBitmap(render());
    }

    /**
     * A shape-mask layout draws its own shapes with the border and corners, on the canvas inset
     * by its padding as the video collage export does; a grid part is its rect less half the
     * border on each side, with rounded corners.
     */
    protected Bitmap render() {
        CollageLayout layout = layouts.get(layoutIndex);
        // The current border settings are pushed into a BorderShape layout on every render, before
        // its shapes are drawn.
        if (layout instanceof BorderShape) {
            ((BorderShape) layout).setBorderWidth(borderWidth);
            ((BorderShape) layout).setBorderRadius(borderRadius);
        }
        Bitmap collage = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        canvas.drawColor(bgColor);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        for (int i = 0; i < ((TemplateLayout) layout).getNumOfParts(); i++) {
            RectF r = ((TemplateLayout) layout).getBounds(i);
            RectF dst = new RectF(r.left * SIZE, r.top * SIZE, r.right * SIZE, r.bottom * SIZE);
            // Each part gets its own layer, so SRC_IN keeps the photo only where this part's mask
            // is opaque. Without the layer, the photo would be clipped against the background and
            // earlier parts instead; restore composites the part onto the collage.
            canvas.saveLayer(null, null);
            if (layout instanceof MaskRenderer) {
                MaskRenderer renderer = (MaskRenderer) layout;
                float padding = renderer.getPaddingRatio();
                // Padding 0.1 shifts by 54 px and scales to 0.9, centring a 972 px square in the
                // 1080 canvas.
                canvas.translate(padding * SIZE / 2, padding * SIZE / 2);
                canvas.scale(1 - padding, 1 - padding);
                renderer.setSize(SIZE, SIZE);
                renderer.draw(canvas, i);
            } else {
                // A border of 0.02 insets each side by 10.8 px, so two neighbouring parts are 21.6
                // px apart, one full border. A radius of 0.1 rounds the corners by 108 px.
                dst.inset(borderWidth * SIZE / 2, borderWidth * SIZE / 2);
                canvas.drawRoundRect(dst, borderRadius * SIZE, borderRadius * SIZE, maskPaint);
            }
            Bitmap photo = getPhoto(paths[i % paths.length]);
            if (photo == null) {
                // Through the SRC_IN paint, the grey fills only the masked shape, not the whole
                // rect.
                photoPaint.setColor(EMPTY_PART_COLOR);
                canvas.drawRect(dst, photoPaint);
            } else {
                // getCropRect picks the source region of the photo that is scaled into dst.
                canvas.drawBitmap(photo, BitmapUtils.getCropRect(photo, dst), dst, photoPaint);
            }
            canvas.restore();
        }
        return collage;
    }

    private Bitmap getPhoto(String path) {
        if (path == null) {
            return null;
        }
        Bitmap photo = photos.get(path);
        if (photo == null) {
            // The photo is decoded within MAX_PHOTO_SIZE on each side. A null result is stored
            // too, but get then reads it as missing, so decoding is attempted again on the next
            // render.
            photo = BitmapUtils.decodeBitmap(path, MAX_PHOTO_SIZE, MAX_PHOTO_SIZE);
            photos.put(path, photo);
        }
        return photo;
    }
}
