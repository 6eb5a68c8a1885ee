/*
 * Drives PaymentRedirectActivity under Robolectric as a browser link would, and checks which
 * redirects it forwards to ActivityPayStation. The flow started in PaymentFlowRegistry decides the
 * outcome: the link's __xrn must equal the flow's token, and a null token accepts only links
 * without one. An invoice is forwarded once, and a mismatch while a flow is active moves the task
 * back. Each test ends its flow in finally so that none stays registered, even when an assertion
 * fails.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.privonor.android.payments.ui.ActivityPayStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentRedirectActivityTest {
    /** Opens the redirect as the browser would and returns the redirect screen, which has finished. */
    static ShadowActivity route(String url) {
        // ACTION_VIEW with CATEGORY_BROWSABLE matches what a browser sends, so resolving it checks
        // the manifest filter before the activity is built.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        var resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(PaymentRedirectActivity.class.getName(), resolved.activityInfo.name);
        // Only create() runs, so the activity must decide and finish within onCreate.
        var activity = Robolectric.buildActivity(PaymentRedirectActivity.class, view).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void taggedRedirectIsForwardedOncePerInvoice() {
        PaymentFlowRegistry.startPaymentFlow("T1");
        try {
            Intent forward = route("privonor://pay?__xrn=T1&invoice_id=101").getNextStartedActivity();
            assertEquals(ActivityPayStation.class.getName(), forward.getComponent().getClassName());
            assertEquals("privonor://pay?__xrn=T1&invoice_id=101", forward.getDataString());
            // CLEAR_TOP with SINGLE_TOP lets a pay station already on top receive the redirect
            // through onNewIntent instead of a second copy being stacked.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, forward.getFlags());

            // Repeating invoice 101 under the same token starts nothing.
            assertNull(route("privonor://pay?__xrn=T1&invoice_id=101").getNextStartedActivity());

            // Another token, or none, matches no active payment: ignored, and the task goes back.
            for (String url : new String[] {"privonor://pay?__xrn=T2&invoice_id=102", "privonor://pay?invoice_id=103"}) {
                ShadowActivity ignored = route(url);
                assertNull(ignored.getNextStartedActivity());
                assertTrue(ignored.isTaskMovedToBack());
            }
        } finally {
            PaymentFlowRegistry.endPaymentFlow("T1");
        }
    }

    @Test
    public void untaggedPaymentTakesRedirectsWithoutToken() {
        PaymentFlowRegistry.startPaymentFlow(null);
        try {
            assertEquals(ActivityPayStation.class.getName(),
                    route("privonor://pay?invoice_id=201").getNextStartedActivity().getComponent().getClassName());
            assertNull(route("privonor://pay?__xrn=T3&invoice_id=202").getNextStartedActivity());
            // An opaque link has neither token nor invoice_id, and is forwarded too.
            assertEquals("privonor:pay", route("privonor:pay").getNextStartedActivity().getDataString());
        } finally {
            PaymentFlowRegistry.endPaymentFlow(null);
        }
    }

    @Test
    public void redirectWithoutActivePaymentIsIgnored() {
        ShadowActivity ignored = route("privonor://pay?__xrn=T4&invoice_id=301");
        assertNull(ignored.getNextStartedActivity());
        // With no active flow the link is dropped without moving the task back, unlike a token
        // mismatch while a flow is active.
        assertFalse(ignored.isTaskMovedToBack());
    }
}
