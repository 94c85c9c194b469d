/*
 * Builds two four-column grids, one of grid templates and one of curve templates, each from a list
 * that is created once and then cached. Tapping a thumbnail passes that template to
 * goCollageEditor. It picks the editor activity by the template's kind and sends the part count
 * plus the template's position among templates with the same part count. onCreate must fill both
 * lists before any tap, because that position is looked up by reference in the cached list.
 */
package com.velsavex.corephoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.collage.layout.template.TemplateLayout;
import com.velsavex.corephoto.collage.layout.template.curve.CurveLayout;
import com.velsavex.corephoto.support.collage.LayoutFactory;

import java.util.List;

/**
 * Two lists of collage templates (grid layouts and curves); a tap opens the collage editor.
 */
public class TemplateActivity extends AppCompatActivity {
    /**
     * layoutsS holds the curves and layoutsD the grid layouts; each is filled on first use by its
     * getter and reused afterwards.
     */
    protected List<CollageLayout> layoutsS, layoutsD;
    protected CollageLayout mLayout;
    protected RecyclerView.Adapter<?> curveAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        initAdv();
        initList(R.id.template_layouts_rv, new TemplateAdapter(get2DLayouts()));
        curveAdapter = new TemplateAdapter(get2DCurves());
        initList(R.id.template_curves_rv, curveAdapter);
    }

    private void initList(int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = findViewById(id);
        // Four thumbnails per row.
        rv.setLayoutManager(new GridLayoutManager(this, 4));
        rv.setAdapter(adapter);
    }

    public List<CollageLayout> get2DCurves() {
        if (layoutsS == null) {
            // Caching matters: findIndex compares by reference, so the adapter and the lookup must
            // share these same list instances.
            layoutsS = LayoutFactory.createCurves(10);
        }
        return layoutsS;
    }

    public List<CollageLayout> get2DLayouts() {
        if (layoutsD == null) {
            layoutsD = LayoutFactory.createLayouts(10);
        }
        return layoutsD;
    }

    public void goCollageEditor(CollageLayout layout) {
        mLayout = layout;
        // The cast needs a TemplateLayout; CurveLayout is one through BorderShape.
        int numOfParts = ((TemplateLayout) layout).getNumOfParts();
        // Curves open the S editor (2), grid layouts the D editor (1).
        boolean isCurve = layout instanceof CurveLayout;
        Intent intent = new Intent(this, getActivityClass(isCurve ? 2 : 1));
        intent.putExtra("INTENT_NUM_OF_PARTS", numOfParts);
        intent.putExtra("INTENT_TEMPLATE_INDEX", findIndex(isCurve ? layoutsS : layoutsD, numOfParts, layout));
        startActivity(intent);
    }

    /**
     * The position of layout among the layouts with numOfParts parts, or -1 if it is not in the list.
     */
    protected int findIndex(List<CollageLayout> layouts, int numOfParts, CollageLayout layout) {
        int index = 0;
        // Example: part counts [2, 3, 2, 4, 2] with the last item tapped. Items 0 and 2 raise
        // index to 2, the others don't count, and the match returns 2. Matching is by reference,
        // so an equal but distinct object is not found.
        for (CollageLayout item : layouts) {
            if (item == layout) {
                return index;
            }
            if (((TemplateLayout) item).getNumOfParts() == numOfParts) {
                index++;
            }
        }
        return -1;
    }

    protected void initAdv() {
    }

    /**
     * Maps 1 (grid layouts) and 2 (curves) to the editor activity to start; this base returns
     * null.
     */
    protected Class<?> getActivityClass(int id) {
        return null;
    }

    private class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<CollageLayout> layouts;

        TemplateAdapter(List<CollageLayout> layouts) {
            this.layouts = layouts;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated item.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CollageLayout layout = layouts.get(position);
            ((ImageView) holder.itemView.findViewById(R.id.template_iv)).setImageBitmap(layout.getThumbnail());
            ((TextView) holder.itemView.findViewById(R.id.template_tv)).setText(layout.getName());
            // The listener is replaced on every bind, so a recycled view always opens the template
            // now at its position.
            holder.itemView.setOnClickListener(v -> goCollageEditor(layout));
        }

        @Override
        public int getItemCount() {
            return layouts.size();
        }
    }
}
