package com.velsavex.corevideo.base.fragment.textstickers;

import android.os.Bundle;

/**
 * This is the fragment to add text to video
 */
public class FragmentEditorText extends com.velsavex.corephoto.fragment.FragmentEditorText {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so it replaces whatever the parent assigned there.
        randomStyleCount = 2;
    }
}
