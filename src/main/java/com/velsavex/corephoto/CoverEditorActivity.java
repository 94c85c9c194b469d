package com.velsavex.corephoto;

import androidx.appcompat.app.AppCompatActivity;

public class CoverEditorActivity extends AppCompatActivity {
}
