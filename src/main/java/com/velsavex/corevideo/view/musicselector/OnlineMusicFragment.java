/*
 * Empty fragment with no view or behaviour of its own.
 */
package com.velsavex.corevideo.view.musicselector;

import androidx.fragment.app.Fragment;

public class OnlineMusicFragment extends Fragment {
}
