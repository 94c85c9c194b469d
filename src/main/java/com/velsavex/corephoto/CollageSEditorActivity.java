package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseCollageEditorActivity;

public class CollageSEditorActivity extends BaseCollageEditorActivity {
}
