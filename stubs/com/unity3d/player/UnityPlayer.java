// Stand-in for the Unity engine's player view (the engine is not part of this project): it shows an
// empty view, logs each message that the app sends to the game, and logs quit().
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
    }

    public void quit() {
        Log.d(TAG, "quit");
    }
}
