package games.my.mrgs;

import android.content.Context;

/**
 * The SDK's start: the app hands it a context, and the SDK keeps that context's application context.
 */
public final class MRGService {
    private static volatile Context appContext;

    private MRGService() {}

    public static void start(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
