/*
 * Routes the inherited template screen's ids 1, 2 and 3 to the D, S and F collage editors; any
 * other id, including 4, gives null.
 */
package com.velsavex.videolib;

public class TemplateActivity extends com.velsavex.corephoto.TemplateActivity {

    @Override
    protected Class<?> getActivityClass(int id) {
        switch (id){
            case 1:
                return CollageDEditorActivity.class;
            case 2:
                return CollageSEditorActivity.class;
            case 3:
                return CollageFEditorActivity.class;
        }
        return null;
    }
}
