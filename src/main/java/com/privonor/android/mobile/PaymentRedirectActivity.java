package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.privonor.android.payments.ui.ActivityPayStation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Receives payment redirects and routes them into {@link ActivityPayStation}.
 *
 * <p>With the "redirect app relaunch" preference enabled (no payment active) and the process
 * gone, it relaunches the host app. Redirects that match no active payment are ignored.
 */
public final class PaymentRedirectActivity extends Activity {
    /** Relaunch at most once per process. */
    private static volatile boolean relaunchAlreadyHandled = false;

    /** Invoice ids already forwarded by this process, so the same invoice is not forwarded twice. */
    private static final Set<String> forwardedInvoiceIds =
            Collections.synchronizedSet(new HashSet<>());

    /** Routes an incoming intent; no-ops on unrelated or duplicate redirects. */
    private void handleRedirect(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;

        if (data == null) {
            return;
        }

        if (PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(this)
                && !PaymentFlowRegistry.isPaymentFlowActive()) {
            if (!PaymentFlowRegistry.isProcessAlive() && !relaunchAlreadyHandled) {
                // Set before the launch and even when no launch intent exists, so later redirects
                // never relaunch.
                relaunchAlreadyHandled = true;
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

                if (launchIntent != null) {
                    safedk_PaymentRedirectActivity_startActivity_b38c7963f09268e78c87261e89b2280b(this,
                            launchIntent);
                }
            }

            // When the preference is on and no payment is active, the redirect is never forwarded.
            return;
        }

        String token = null;

        // getQueryParameter throws on opaque URIs; the token then stays null.
        try {
            token = data.getQueryParameter("__xrn");
        } catch (Exception ignored) {
        }

        // With a token, only a tagged active payment with that token matches; without one, any
        // untagged active payment does.
        boolean tokenMatchesActivePayment = OptionalUtils.fold(Optional.ofNullable(token),
                PaymentFlowRegistry::containsTaggedActivePayment,
                PaymentFlowRegistry::hasNonTaggedActivePayments);

        if (!tokenMatchesActivePayment) {
            Logger.warnD("Received an unexpected payment flow redirect, ignoring (url=%s)", data.toString());

            if (PaymentFlowRegistry.isPaymentFlowActive()) {
                moveTaskToBack(true);
            }

            return;
        }

        // An opaque URI has no query, so it carries no invoice_id.
        String forwardKey = data.isOpaque() ? null : data.getQueryParameter("invoice_id");

        // add() is false for an id already forwarded, so a repeat redirect stops here. Redirects
        // without invoice_id are never deduplicated, and ids stay in the set for the life of the
        // process.
        if (forwardKey != null && !forwardedInvoiceIds.add(forwardKey)) {
            return;
        }

        // CLEAR_TOP with SINGLE_TOP reuses a running ActivityPayStation through onNewIntent
        // instead of stacking another.
        Intent forward = new Intent(Intent.ACTION_VIEW)
                .setClassName(this, ActivityPayStation.class.getName())
                .setData(data)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        safedk_PaymentRedirectActivity_startActivity_b38c7963f09268e78c87261e89b2280b(this, forward);
    }

    /** Logs the call and starts the given activity; ignores a null intent. */
    public static void safedk_PaymentRedirectActivity_startActivity_b38c7963f09268e78c87261e89b2280b(PaymentRedirectActivity activity,
            Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Lcom/privonor/android/mobile/PaymentRedirectActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleRedirect(getIntent());
        // This activity shows nothing and closes after every intent.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleRedirect(intent);
        finish();
    }
}
