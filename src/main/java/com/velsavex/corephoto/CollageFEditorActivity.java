package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseEditorActivity;

public class CollageFEditorActivity extends BaseEditorActivity {
}
