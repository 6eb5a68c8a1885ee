// Stand-in for an overlay menu that is not part of this app: Start only logs that it was started.
package uk.lgl;

import android.content.Context;
import android.util.Log;

public class MainActivity {
    public static void Start(Context context) {
        Log.d("MainActivity", "overlay menu started for " + context.getPackageName());
    }
}
