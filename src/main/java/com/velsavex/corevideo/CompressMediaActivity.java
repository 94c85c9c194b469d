package com.velsavex.corevideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velsavex.corevideo.base.BaseMediaActivity;
import com.velsavex.corevideo.base.fragment.base.FragmentQuality;

public class CompressMediaActivity extends BaseMediaActivity {
    private FragmentQuality qualityFrag;

    @Override
    public void goVideoGenerator(Intent intent) {
        // VIDEO_GENERATOR resolves the generator activity and VIDEO_SERVICE the service class it
        // is given, along with the chosen quality.
        Class<?> cls = getActivityClass(VIDEO_GENERATOR);
        Class<?> serviceCls = getActivityClass(VIDEO_SERVICE);
        Intent internalIntent = new Intent(this, cls);
        internalIntent.putExtra("INTENT_SERVICE_CLASS", serviceCls);
        internalIntent.putExtra("INTENT_VIDEO_QUALITY", qualityFrag.getVideoQuality());
        super.goVideoGenerator(internalIntent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        qualityFrag = new FragmentQuality();
        curFrag = menuFragment;
        updateFragment();
    }

    @Override
    public void onBtnClick(View v) {
        if (v.getId() == R.id.btn_editor_quality) {
            // The view switches only when another fragment is showing. The click still goes on to
            // the base handler.
            if (curFrag != qualityFrag) {
                // The argument bundle with the current clip is attached once, before the fragment is
                // first shown.
                if (qualityFrag.getArguments() == null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(FragmentQuality.BUNDLE_VIDEO_INFO, getCurrentVideoClip());
                    qualityFrag.setArguments(bundle);
                }
                curFrag = qualityFrag;
                updateFragment();
            }
        }
        super.onBtnClick(v);
    }

    @Override
    protected void onPreviewSizeFixed() {
    }
}
