package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseEditorActivity;

public class CollageSEditorActivity extends BaseEditorActivity {
}
