package com.velsavex.corephoto.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.velsavex.corephoto.R;

public class AppAlertDialog {
    private final AlertDialog dialog;

    /**
     * Each button click sends a copy of msg with arg1 = DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE, so one dialog and one Message can serve many clicks.
     */
    public AppAlertDialog(Context context, int titleRes, int msgRes, int negRes, int posRes, Message msg) {
        DialogInterface.OnClickListener listener = (d, which) -> {
            Message copy = Message.obtain(msg);
            copy.arg1 = which;
            copy.sendToTarget();
        };
        dialog = new AlertDialog.Builder(context, R.style.AppDialogTheme)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setNegativeButton(negRes, listener)
                .setPositiveButton(posRes, listener)
                .create();
    }

    /**
     * An information dialog with one button that closes it.
     */
    public AppAlertDialog(Context context, String title, String message, String button) {
        dialog = new AlertDialog.Builder(context, R.style.AppDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .create();
    }

    public void setMessage(CharSequence message) {
        dialog.setMessage(message);
    }

    public void show() {
        dialog.show();
    }
}
