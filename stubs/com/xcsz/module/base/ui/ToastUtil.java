// Stand-in for the product's private base module (not served by any registry): shows a Toast.
package com.xcsz.module.base.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
