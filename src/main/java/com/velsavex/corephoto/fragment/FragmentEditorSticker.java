/*
 * Lists every sticker file in the assets by walking the stickers folder recursively, shows them in
 * a grid, and lets the user toggle a selection capped by the MAX_STICKER_COUNT argument. The path
 * list is rebuilt in onCreate and the selection is reset in onCreateView. The adapter and the
 * click handler both read these lists, and alpha 0.5 marks a selected item. Done passes the
 * selected asset paths, in the order they were picked, to the listener and pops the fragment off
 * the back stack.
 */
package com.velsavex.corephoto.fragment;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velsavex.corephoto.R;
import com.velsavex.corephoto.imageloader.cache.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen sticker picker over the asset folders under stickers/. Up to MAX_STICKER_COUNT
 * stickers can be selected; Done hands their asset paths to the listener.
 */
public class FragmentEditorSticker extends Fragment {
    private static final String STICKER_PATH = "stickers";

    private final List<String> stickerPaths = new ArrayList<>();
    private final List<String> selectedPaths = new ArrayList<>();
    private int maxStickerCount;
    private StickerListener listener;

    public interface StickerListener {
        void onStickersSelected(String[] stickerUris);
    }

    public FragmentEditorSticker() {
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set; a missing key gives 0, which allows no selection.
        maxStickerCount = getArguments().getInt("MAX_STICKER_COUNT");
        // Cleared first so that a second onCreate doesn't list every sticker twice.
        stickerPaths.clear();
        try {
            addStickers(getActivity().getAssets(), STICKER_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every file under the asset path, which has no entries when it is a file.
     */
    private void addStickers(AssetManager assets, String path) throws IOException {
        // Depth first: stickers/a/1.png is reached through stickers and stickers/a, and only the
        // last, which has no entries, is added.
        String[] names = assets.list(path);
        if (names.length == 0) {
            stickerPaths.add(path);
        }
        for (String name : names) {
            addStickers(assets, path + "/" + name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_editor_sticker, container, false);
        selectedPaths.clear();
        GridView gridView = rootView.findViewById(R.id.editor_sticker_gv);
        gridView.setAdapter(new StickerAdapter());
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            String path = stickerPaths.get(position);
            // remove returns whether the path was selected, so one tap toggles it; once the cap is
            // reached, taps on unselected stickers do nothing.
            if (selectedPaths.remove(path)) {
                view.setAlpha(1f);
            } else if (selectedPaths.size() < maxStickerCount) {
                selectedPaths.add(path);
                view.setAlpha(0.5f);
            }
        });
        rootView.findViewById(R.id.editor_sticker_done).setOnClickListener(v -> {
            // The listener must be set before Done is tapped.
            listener.onStickersSelected(selectedPaths.toArray(new String[0]));
            getParentFragmentManager().popBackStack();
        });
        return rootView;
    }

    private class StickerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stickerPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return stickerPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                // 80 dp in pixels, e.g. 160 at density 2.
                int size = (int) (80 * getResources().getDisplayMetrics().density);
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            }
            String path = stickerPaths.get(position);
            // Alpha is set on every bind because a recycled view may still show another item's
            // selection state.
            imageView.setAlpha(selectedPaths.contains(path) ? 0.5f : 1f);
            ImageLoader.load(getActivity(), path, imageView, null, 1);
            return imageView;
        }
    }
}
