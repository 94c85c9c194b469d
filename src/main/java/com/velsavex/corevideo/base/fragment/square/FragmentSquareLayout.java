/*
 * Square collage layout editor: a FragmentGrid whose options are the layouts EffectFactory gives
 * for up to MAX_GRID_NUM frames; the view and lifecycle are the base class's.
 */
package com.velsavex.corevideo.base.fragment.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsavex.corephoto.support.effect.EffectFactory;
import com.velsavex.corevideo.base.fragment.base.FragmentGrid;

/**
 * This is the editor to change square collage layout
 */
public class FragmentSquareLayout extends FragmentGrid {


    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     */
    public FragmentSquareLayout() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void populateOps() {
        // The square layouts of at most MAX_GRID_NUM frames come from EffectFactory.
        ops = EffectFactory.getLayouts(MAX_GRID_NUM);
    }

    public static final float DEFAULT_BORDER_WIDTH = 0.02f;
    /**
     * Frame limit passed to EffectFactory.
     */
    public static final int MAX_GRID_NUM = 5;
}
