package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseCollageEditorActivity;

public class CollageDEditorActivity extends BaseCollageEditorActivity {
}
