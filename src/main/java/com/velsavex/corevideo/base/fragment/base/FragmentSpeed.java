/*
 * Lets the user pick a playback speed on a seek bar and keeps it for callers of getSpeed; the
 * speed starts at 1.5.
 */
package com.velsavex.corevideo.base.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsavex.corevideo.R;

public class FragmentSpeed extends Fragment {

	private float speed =1.5f;

	public float getSpeed() {
		return speed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_interval_speed, container, false);
		final TextView speedTv = v.findViewById(R.id.video_speed_tv);
		final SeekBar speedSb = v.findViewById(R.id.video_speed_sb);
		speedSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (fromUser) {
					// Maps progress p to p/100*2.75+0.25, so 0 gives 0.25, 50 gives 1.625 and 100
					// gives 3.0.
					speed = ((progress * 1.0f / 100) * 2.75f + 0.25f);
					speedTv.setText(getString(R.string.video_speed, speed));
				}
			}
		});
		// Inverse of that mapping, truncated to int: 1.5 gives 45.45, so the bar starts at 45.
		// This change is not from the user, so speed keeps 1.5.
		double progress = (speed - 0.25) / 2.75 * 100;
		speedSb.setProgress((int) progress);
		speedTv.setText(getString(R.string.video_speed,speed));
		return v;
	}
}
