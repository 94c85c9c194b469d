/*
 * Builds a single-choice dialog that starts on the stored resolution, tracks the user's pick, and
 * on OK writes it back, optionally turns off the ask-again preference, then hands off to the
 * activity's generator.
 */
package com.velsavex.corevideo.view;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsavex.corevideo.base.BaseVideoUIActivity;
import com.xcsz.module.base.AppPrefs;

/**
 * Asks for the output resolution before export. The choice is stored in PREF_OUTPUT_VIDEO_RESO
 * ("0" = 1080, "1" = 720; a value ending in "0" selects 1080), then the editor starts the
 * generator.
 */
public class VideoResoDialog extends DialogFragment {
    /**
     * Indexed by list position: row 0 (1080p) stores "0" and row 1 (720p) stores "1".
     */
    private static final String[] RESO_VALUES = {"0", "1"};

    /**
     * Selected row; seeded from the preference and changed by each click in the list.
     */
    private int checkedIndex;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppPrefs pref = AppPrefs.getInstance();
        // The default "1" selects index 1, so 720p is preselected when nothing is stored.
        checkedIndex = pref.getString("PREF_OUTPUT_VIDEO_RESO", "1").endsWith("0") ? 0 : 1;

        CheckBox dontAskCb = new CheckBox(requireContext());
        dontAskCb.setText("Don't ask again");

        return new AlertDialog.Builder(requireContext())
                .setTitle("Video Resolution")
                .setSingleChoiceItems(new String[]{"1080p", "720p"}, checkedIndex, (dialog, which) -> checkedIndex = which)
                .setView(dontAskCb)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    pref.putString("PREF_OUTPUT_VIDEO_RESO", RESO_VALUES[checkedIndex]);
                    if (dontAskCb.isChecked()) {
                        // Only an unchecked box leaves PREF_ALWAYS_ASK_RESO untouched; checking it
                        // writes false.
                        pref.putBoolean("PREF_ALWAYS_ASK_RESO", false);
                    }
                    ((BaseVideoUIActivity) requireActivity()).goVideoGenerator(null);
                })
                .create();
    }
}
