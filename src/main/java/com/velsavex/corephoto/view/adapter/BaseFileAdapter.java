/*
 * Feeds a grid with a flat item list. getView builds a new ImageView on every call and decodes the
 * File's image on the calling thread, at the cell size set in the constructor.
 */
package com.velsavex.corephoto.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velsavex.corephoto.support.BitmapUtils;

import java.io.File;
import java.util.List;

/**
 * Square cells, a third of the screen width each. A File item shows its image; other items (ads)
 * show an empty cell.
 */
public class BaseFileAdapter extends BaseAdapter {
    protected Activity context;
    protected List<Object> items;
    protected int itemHeight;
    protected int width, height;

    public BaseFileAdapter(Activity context, List<Object> items) {
        this.context = context;
        this.items = items;
        // Integer division: a 1080 px wide screen gives 360 px cells, and 360x360 is also the size
        // requested when decoding.
        itemHeight = context.getResources().getDisplayMetrics().widthPixels / 3;
        width = itemHeight;
        height = itemHeight;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so an item's id changes whenever the list before it changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so scrolling back to a cell decodes its image again.
        ImageView view = new ImageView(context);
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Object item = items.get(position);
        if (item instanceof File) {
            view.setImageBitmap(BitmapUtils.decodeBitmap(((File) item).getAbsolutePath(), width, height));
        }
        return view;
    }
}
