/*
 * Base for a fragment that shows a list of CollageLayout entries as a grid of square thumbnails
 * and reports which one the user taps. Subclasses fill ops in populateOps, which onCreate calls
 * only while ops is still null. onCreateView builds the adapter once and binds it to each fresh
 * GridView. A tap stores the position in curIndex, tells the OpSelectListener and refreshes the
 * grid so markSelected moves the border to the new cell.
 */
package com.velsavex.corevideo.base.fragment.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.R;
import com.xcsz.module.base.BaseApp;

import java.util.List;

public abstract class FragmentGrid extends Fragment {


	private int partItemSize;
	protected BaseAdapter gridAdapter;
	protected List<CollageLayout> ops;
	protected int curIndex;
	private OpSelectListener listener;
	protected Drawable borderDrawable;

	public int getCurIndex() {
		return curIndex;
	}

	protected void markSelected(int selectedIndex, ImageView iv) {
		// Only the cell at curIndex gets the border and every other cell has its background
		// cleared, so a refresh after curIndex changes moves the highlight.
		iv.setBackgroundDrawable(selectedIndex == curIndex ? borderDrawable :null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cells are square and an eighth of the screen width, e.g. 1080 px gives 135 px.
		this.partItemSize = BaseApp.getScreenWidth(getActivity()) / 8;
		if(borderDrawable == null) {
			borderDrawable = getActivity().getResources().getDrawable(R.drawable.border_selected_video_op);
		}
		if(ops==null){
			populateOps();
		}
	}

	protected abstract void populateOps();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_grid,container, false);
        GridView mGV = v.findViewById(R.id.ops_gv);
        AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(partItemSize, partItemSize);
        // The adapter outlives view recreation and keeps the itemParams made at its first creation.
        if(gridAdapter ==null) {
            gridAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    // A null list shows an empty grid instead of failing.
                    return ops ==null?0: ops.size();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    if (view == null) {
                        view = new ImageView(getActivity());
                        view.setPadding(10, 10, 10, 10);
                    }
                    view.setLayoutParams(itemParams);
                    if (position < ops.size()) {
                        CollageLayout cl = ops.get(position);
                        ImageView iv = (ImageView) view;
                        // A layout with a file path has its bitmap loaded through FileNameUtil on
                        // each bind; otherwise its in-memory thumbnail is shown.
                        iv.setImageBitmap(cl.getPath() != null ? FileNameUtil.getInstance().loadBitmap(cl.getPath()) : cl.getThumbnail());
                        markSelected(position, iv);
                    }
                    return view;
                }
            };
        }
        mGV.setAdapter(gridAdapter);

        mGV.setOnItemClickListener((adapterView, view, position, id)->onOpClick(position));


        return v;
    }

    protected void onOpClick(int position) {
        // Set before notifying so the refresh draws the border on the new cell.
        curIndex = position;
        if(listener!=null){
            listener.onOpSelected(position, ops.get(position));
        }
        gridAdapter.notifyDataSetChanged();
    }

    public void setListener(OpSelectListener listener){
		this.listener = listener;
	}

	public interface OpSelectListener{
		void onOpSelected(int index, CollageLayout layout);
	}

}
