/*
 * Grid fragment whose entries are the effects list of its BaseVideoUIActivity host.
 */
package com.velsavex.corevideo.base.fragment.base;

import com.velsavex.corevideo.base.BaseVideoUIActivity;

public class FragmentFilter extends FragmentGrid {

	@Override
	protected void populateOps() {
		ops = ((BaseVideoUIActivity) getActivity()).getEffects();
	}
}
