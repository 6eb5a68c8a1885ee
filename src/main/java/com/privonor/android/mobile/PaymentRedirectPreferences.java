package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the payment redirect handling, kept on the device. The relaunch switch is off until
 * the SDK's caller turns it on.
 */
public final class PaymentRedirectPreferences {
    private static final String PREFERENCES_NAME = "com.privonor.android.mobile.payment_redirect";
    private static final String KEY_REDIRECT_APP_RELAUNCH = "redirect_app_relaunch_enabled";

    private PaymentRedirectPreferences() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isRedirectAppRelaunchEnabled(Context context) {
        return preferences(context).getBoolean(KEY_REDIRECT_APP_RELAUNCH, false);
    }

    public static void setRedirectAppRelaunchEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_REDIRECT_APP_RELAUNCH, enabled).apply();
    }
}
