/*
 * Writes error messages and throwables to the Android log at error level under the fixed tag
 * ImageZoomCrop.
 */
package com.telbevan.Holly;

import android.util.Log;

public class L {
    private static final String TAG = "ImageZoomCrop";

    public static void e(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
