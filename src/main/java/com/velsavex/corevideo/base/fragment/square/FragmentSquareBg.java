/*
 * Lets the user pick a video background: a blur level, set with the operation image or the seek
 * bar, or a solid color picked by touching a palette strip. bgType and the current blur level or
 * color are held in fields that every handler updates, and each change is reported to BgListener
 * as a type and value pair. The palette bitmap serves both to read the touched color and to place
 * the picker marker over the stored color after the first layout. The listener must be set before
 * onCreateView for the seek bar to show the stored level, and before any touch.
 */
package com.velsavex.corevideo.base.fragment.square;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;

// 1 blur; 2 color; 3 graph
public class FragmentSquareBg extends Fragment {
    /**
     * Starts as blur at the default level of 20.
     */
    private int bgType = BG_TYPE_BLUR;

    /**
     * Blur level reached at full slider progress.
     */
    private static final int MAX_BLUR_LEVEL = 25;
    public static final int DEFAULT_BLUR_LEVEL = 20;
    private int blurLevel = DEFAULT_BLUR_LEVEL;

    /**
     * Default color; after layout the picker is also placed where the palette matches it.
     */
    private int bgColor = Color.WHITE;

    public static final int BG_TYPE_BLUR = 1;
    public static final int BG_TYPE_COLOR = 2;
    public static final int BG_TYPE_GRAPH = 3;

    private BgListener listener;

    public int getBgType() {
        return bgType;
    }

    /**
     * Returns the blur level for blur and the color for any other type; for example, blur at level
     * 20 returns 20.
     */
    public int getBgValue() {
        return bgType == BG_TYPE_BLUR ? blurLevel : bgColor;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_square_bg, container, false);
        ImageView opIv = rootView.findViewById(R.id.operation_iv);
        // Switches back to blur and keeps the last slider level instead of resetting it.
        opIv.setOnClickListener(v -> {
            bgType = BG_TYPE_BLUR;
            listener.onBgChanged(bgType, blurLevel);
        });


        SeekBar sb = rootView.findViewById(R.id.blur_bg_sb);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int max = 100;
                    int min = 0;
                    int minBlur = 0;
                    // Maps progress 0..100 linearly to blur 0..MAX_BLUR_LEVEL. For example,
                    // progress 50 gives 12.5, stored as 12. Only user drags get here, so the
                    // setProgress below sends no callback.
                    float realBlurLevel = minBlur + ((progress * 1.0f / (max - min)) * (MAX_BLUR_LEVEL - minBlur));
                    blurLevel = (int) realBlurLevel;
                    bgType = BG_TYPE_BLUR;
                    listener.onBgChanged(bgType, blurLevel);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        if (listener != null) {
            int curBlurLevel = blurLevel;
            int max = 100;
            int min = 0;
            int minBlur = 0;
            // Inverse of the drag mapping: the default level 20 gives 20 / 25 * 100 = 80, set
            // as progress 80. This runs only when a listener is already set.
            float curProgress = ((curBlurLevel - minBlur) * 1.0f / (MAX_BLUR_LEVEL - minBlur)) * (max - min);
            sb.setProgress((int) curProgress);
        }

        // The bitmap is decoded only once and kept in the field, so views built again reuse it.
        if (colorPaletteBitmap == null) {
            colorPaletteBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.color_palette);
        }
        // note that here we don't use LinearLayout directly
        View ll = rootView.findViewById(R.id.operations_ll);
        View operationColorPicker = rootView.findViewById(R.id.operation_color_picker);
        // The cast needs the picker's parent to be a LinearLayout; both listeners below change
        // this same params object.
        LinearLayout.LayoutParams colorParms = (LinearLayout.LayoutParams) operationColorPicker.getLayoutParams();
        int colorPaletteBwidth = colorPaletteBitmap.getWidth();

        // Centres the picker under the finger and maps x to a palette column; for example, x 540
        // in a 1080-wide strip over a 200-wide palette gives column 100. Returning true consumes
        // the gesture, so move events keep arriving.
        ll.setOnTouchListener((v, event) -> {
            float x = event.getX();
            float width = v.getWidth();
            colorParms.leftMargin = (int) x - operationColorPicker.getWidth() / 2;
            operationColorPicker.setLayoutParams(colorParms);
            int temCx = (int) ((x / width) * colorPaletteBwidth);
            // Columns 0 and at or past the palette width, such as when the finger is at the left
            // edge or dragged off to the right, leave the color unchanged while the marker still
            // moves.
            if (temCx > 0 && temCx < colorPaletteBwidth) {
                // Reads the palette row at y = 10.
                bgColor = colorPaletteBitmap.getPixel(temCx, 10);
                bgType = BG_TYPE_COLOR;
                listener.onBgChanged(bgType, bgColor);
            }
            return true;
        });
        // The strip width is known only after layout, so the marker is placed from this callback.
        ViewTreeObserver vto = ll.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int width = ll.getWidth();
                        // update color picker position
                        for (int i = 0; i < width; i++) {
                            int cx = (int) (((i * 1.0f) / (width * 1.0f)) * (colorPaletteBwidth * 1.0f));
                            int curColor = colorPaletteBitmap.getPixel(cx, 10);
                            if ((curColor & 0x00ffffff) == (bgColor & 0x00ffffff)) {
                                colorParms.leftMargin = i - operationColorPicker.getWidth() / 2;
                                operationColorPicker.setLayoutParams(colorParms);
                                break;
                            }
                        }
                        // Removed after the first pass, so later layouts don't move the marker
                        // back.
                        ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        return rootView;
    }

    public void setListener(BgListener listener) {
        this.listener = listener;
    }

    /**
     * bgValue is the blur level for blur and an ARGB color for color.
     */
    public interface BgListener {
        void onBgChanged(int bgType, int bgValue);
    }

    private Bitmap colorPaletteBitmap;
}
