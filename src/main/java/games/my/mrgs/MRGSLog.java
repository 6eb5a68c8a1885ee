/*
 * Sends debug messages to the Android log under a single fixed tag.
 */
package games.my.mrgs;

import android.util.Log;

public final class MRGSLog {
    private static final String TAG = "MRGS";

    private MRGSLog() {}

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
