package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User defaults: values kept on the device, in the application context that MRGService was started with.
 */
public final class MRGS {
    private static final String USER_DEFAULTS_NAME = "games.my.mrgs.user_defaults";

    private MRGS() {}

    private static SharedPreferences userDefaults() {
        return MRGService.getAppContext().getSharedPreferences(USER_DEFAULTS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    public static void setUserDefaults(String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }
}
