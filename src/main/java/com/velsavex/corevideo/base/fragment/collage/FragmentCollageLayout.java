package com.velsavex.corevideo.base.fragment.collage;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.support.collage.LayoutFactory;
import com.velsavex.corevideo.base.fragment.base.FragmentGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout panel of the collage editors: the grid (or curve) templates with the editor's part count.
 * The template index counts within that part count, as CollageTemplateActivity.findIndex does.
 */
public class FragmentCollageLayout extends FragmentGrid {

    private boolean gridLayouts;
    private int numOfParts;

    public void init(boolean gridLayouts, int numOfParts, int templateIndex) {
        this.gridLayouts = gridLayouts;
        this.numOfParts = numOfParts;
        populateOps();
        curIndex = templateIndex;
    }

    public CollageLayout getLayout() {
        return ops.get(curIndex);
    }

    @Override
    protected void populateOps() {
        List<CollageLayout> all = gridLayouts ? LayoutFactory.createLayouts(10) : LayoutFactory.createCurves(10);
        ops = new ArrayList<>();
        for (CollageLayout layout : all) {
            if (((TemplateLayout) layout).getNumOfParts() == numOfParts) {
                ops.add(layout);
            }
        }
    }
}
