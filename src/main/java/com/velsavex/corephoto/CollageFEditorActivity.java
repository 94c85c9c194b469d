package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseCollageEditorActivity;

public class CollageFEditorActivity extends BaseCollageEditorActivity {
}
