/*
 * Grid fragment whose entries are the ratio layouts from EffectsHelper.getRatios.
 */
package com.velsavex.corevideo.base.fragment.base;

import com.velsavex.corephoto.support.EffectsHelper;

public class FragmentRatios extends FragmentGrid {

	@Override
	protected void populateOps() {
		ops = EffectsHelper.getRatios();
	}
}
