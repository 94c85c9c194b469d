package com.velsavex.corephoto;

import com.velsavex.corephoto.base.BaseEditorActivity;

public class ShapeEditorActivity extends BaseEditorActivity {
}
