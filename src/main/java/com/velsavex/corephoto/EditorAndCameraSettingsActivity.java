package com.velsavex.corephoto;

import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.xcsz.module.base.AppPrefs;

/**
 * Toggles for the capture mode and the output resolution preferences.
 */
public class EditorAndCameraSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_settings);
        AppPrefs prefs = AppPrefs.getInstance();

        CheckBox segCapture = findViewById(R.id.settings_seg_capture_cb);
        segCapture.setChecked(prefs.getBoolean("PREF_SEG_CAPTURE", true));
        segCapture.setOnCheckedChangeListener((v, checked) -> prefs.putBoolean("PREF_SEG_CAPTURE", checked));

        CheckBox alwaysAskReso = findViewById(R.id.settings_always_ask_reso_cb);
        alwaysAskReso.setChecked(prefs.getBoolean("PREF_ALWAYS_ASK_RESO", true));
        alwaysAskReso.setOnCheckedChangeListener((v, checked) -> prefs.putBoolean("PREF_ALWAYS_ASK_RESO", checked));

        // A value ending in "0" selects 1080; "1" (the default) keeps 720.
        CheckBox output1080 = findViewById(R.id.settings_output_1080_cb);
        output1080.setChecked(prefs.getString("PREF_OUTPUT_VIDEO_RESO", "1").endsWith("0"));
        output1080.setOnCheckedChangeListener((v, checked) -> prefs.putString("PREF_OUTPUT_VIDEO_RESO", checked ? "0" : "1"));
    }
}
