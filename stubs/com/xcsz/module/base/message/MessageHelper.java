// Stand-in for the product's private base module (not served by any registry): shows a short message.
package com.xcsz.module.base.message;

import android.content.Context;
import android.widget.Toast;

public class MessageHelper {

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
