package com.velsavex.corevideo.base.submenu;

import androidx.fragment.app.Fragment;

/**
 * A panel that can hold a submenu of its own. The host asks it first on Back.
 */
public class SubMenuFragment extends Fragment {

    /**
     * Returns true when the panel consumed Back, e.g. by closing its submenu.
     */
    public boolean onBackPressed() {
        return false;
    }
}
