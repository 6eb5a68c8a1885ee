// Stand-in for the SafeDK call logger that is woven into the app: it logs the line.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
