// Stand-in for the product's private base module (not served by any registry): the static log helper,
// forwarding every call to android.util.Log.
package com.xcsz.module.base.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void log(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logMessage(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
