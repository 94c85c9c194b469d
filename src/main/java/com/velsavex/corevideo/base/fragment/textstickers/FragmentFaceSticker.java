/*
 * Shows three horizontal sticker grids, filled from the asset folders heads, eyes and beards under
 * THUMB_PATH, and can pick a random combination. The asset file names are listed once per instance
 * by loadData, in onCreate or on the first randomFace call. onCreateView waits for the first
 * layout to learn the first grid's height and then sets up all three grids with
 * FaceStickerAdapter, giving each its slot 0, 1 or 2 and the selectedPaths array from the
 * arguments. randomFace writes a random asset path for each slot into the caller's array.
 */
package com.velsavex.corevideo.base.fragment.textstickers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corevideo.R;
import com.velsavex.corevideo.base.fragment.adapter.FaceStickerAdapter;
import com.xcsz.module.base.log.Logger;

import java.io.IOException;

public class FragmentFaceSticker extends Fragment {
    /**
     * Empty public constructor that the framework uses to recreate the fragment.
     */
    public FragmentFaceSticker() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, selectedPaths stays null and is passed to the adapters as null.
            selectedPaths = getArguments().getStringArray(BUNDLE_PATHS);
        }
        // Listing here means the arrays are ready before the layout callback builds the grids.
        loadData(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView() Starts");
        View rootView = inflater.inflate(R.layout.frag_face_sticker, container, false);

        RecyclerView rv1 = rootView.findViewById(R.id.face1_rv);
        // The height is only known after layout; the listener removes itself first, so the grids
        // are built once.
        rv1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Picks the remove method by API level: the newer name from Jelly Bean on, the
                // older one before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rv1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rv1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The first grid's height is used for all three grids.
                int height = rv1.getHeight();
                Logger.log(TAG, "onGlobalLayout() height:" + height);
                initRv(rootView.findViewById(R.id.face1_rv), FOLDER_NAME_HEADS, heads, selectedPaths, 0, height);
                initRv(rootView.findViewById(R.id.face2_rv), FOLDER_NAME_EYES, eyes, selectedPaths, 1, height);
                initRv(rootView.findViewById(R.id.face3_rv), FOLDER_NAME_BEARDS, beards, selectedPaths, 2, height);
            }
        });
        return rootView;
    }

    /**
     * May run before onCreate, so it loads the lists itself when heads is null. Arrays that are
     * null or shorter than 3 are left untouched. Math.random() is below 1, so for example 0.6 with
     * 4 heads gives index 2, always within range.
     */
    public void randomFace(Activity ctx, String[] paths) {
        if (heads == null) {
            loadData(ctx);
        }
        if (paths != null && paths.length >= 3) {
            paths[0] = THUMB_PATH + FOLDER_NAME_HEADS + "/" + heads[(int) ((Math.random() * heads.length))];
            paths[1] = THUMB_PATH + FOLDER_NAME_EYES + "/" + eyes[(int) ((Math.random() * eyes.length))];
            paths[2] = THUMB_PATH + FOLDER_NAME_BEARDS + "/" + beards[(int) ((Math.random() * beards.length))];
        }
    }

    /**
     * Lists only the arrays still null, so repeated calls do no extra reads. An IOException is
     * printed and ends the call, leaving any lists not yet read null.
     */
    private void loadData(Activity ctx) {
        try {
            if (heads == null) {
                heads = ctx.getAssets().list(THUMB_PATH + FOLDER_NAME_HEADS);
            }
            if (eyes == null) {
                eyes = ctx.getAssets().list(THUMB_PATH + FOLDER_NAME_EYES);
            }

            if (beards == null) {
                beards = ctx.getAssets().list(THUMB_PATH + FOLDER_NAME_BEARDS);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initRv(RecyclerView rv, String folderName, String[] picNames, String[] selectedPaths, int pos, int rvHeight) {
        // Three rows that scroll horizontally.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(gridLayoutManager);
        // Passes the slot position and the shared selectedPaths array, so each grid works on its
        // own slot.
        rv.setAdapter(new FaceStickerAdapter(getActivity(), folderName, picNames, selectedPaths, pos, rvHeight));
    }

    public static final String FOLDER_NAME_HEADS = "i";
    public static final String FOLDER_NAME_EYES = "j";
    public static final String FOLDER_NAME_BEARDS = "k";

    private String[] heads;
    private String[] eyes;
    private String[] beards;

    private String[] selectedPaths;

    /**
     * Asset prefix for every sticker folder and for the paths randomFace builds.
     */
    public static final String THUMB_PATH = "stickers/";
    private static final String TAG = "FragmentFaceSticker";

    /**
     * Arguments key for the selected paths array read in onCreate.
     */
    public static final String BUNDLE_PATHS = "BUNDLE_PATHS";
}
