/*
 * Inflates the frag_menu layout into its container and adds no state, listeners or other behaviour
 * of its own; all it shows comes from that layout.
 */
package com.velsavex.corevideo.base.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;

public class FragmentMenu extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_menu,container, false);
	}
}
