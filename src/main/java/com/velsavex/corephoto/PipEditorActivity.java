package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseEditorActivity;

public class PipEditorActivity extends BaseEditorActivity {
}
